package com.st.st25sdk.type3;

import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.TagCache;
import com.st.st25sdk.command.NdefCommandInterface;
import com.st.st25sdk.command.NdefType3Command;
import com.st.st25sdk.command.Type3Command;
import com.st.st25sdk.ndef.NDEFMsg;

import java.util.Arrays;

/**
 * NFC type 3 tag whose NDEF attributes live in a 16-byte attribute information block at block 0,
 * with NDEF data starting at block 1 (byte 16). The attribute fields only change when a refresh
 * succeeds.
 */
public class Type3Tag extends NFCTag implements CacheInterface, NdefCommandInterface {

    public enum Type3FileType {
        NDEF_FILE,
    }

    /**
     * Values for the WriteFlag byte at offset 9: 0x0F while an NDEF write is in progress, 0x00
     * once it is done.
     */
    public static final byte T3T_ATTRIBUTE_INFO_WRITEFLAG_PROCEDURE_FINISHED = 0x00;
    public static final byte T3T_ATTRIBUTE_INFO_WRITEFLAG_PROCEDURE_NOT_FINISHED = 0x0F;

    /**
     * Byte offsets inside the attribute block. Multi-byte values are big-endian: NMaxB takes
     * offsets 3-4, Ln 11-13 and the checksum 14-15.
     */
    public static final int T3T_ATTRIBUTE_INFO_VER_ADDRESS_IN_BYTE = 0;
    public static final int T3T_ATTRIBUTE_INFO_NBR_ADDRESS_IN_BYTE = 1;
    public static final int T3T_ATTRIBUTE_INFO_NBW_ADDRESS_IN_BYTE = 2;
    public static final int T3T_ATTRIBUTE_INFO_NMAXB_ADDRESS_IN_BYTE = 3;
    public static final int T3T_ATTRIBUTE_INFO_WRITEFLAG_ADDRESS_IN_BYTE = 9;
    public static final int T3T_ATTRIBUTE_INFO_RWFLAG_ADDRESS_IN_BYTE = 10;
    public static final int T3T_ATTRIBUTE_INFO_LN_ADDRESS_IN_BYTE = 11;
    public static final int T3T_ATTRIBUTE_INFO_CHECKSUM_ADDRESS_IN_BYTE = 14;
    public static final int T3T_ATTRIBUTE_INFO_BLOCK_ADDRESS = 0;

    /**
     * @see NFCTag#NFCTag(RFReaderInterface).
     * @param rfReaderInterface map the specific tag protocol to the RF transport method
     * @param manufacturerId : Manufacturer Id, also used as UID
     * @throws STException
     */
    public Type3Tag(RFReaderInterface rfReaderInterface, byte[] manufacturerId) throws STException {
        super(rfReaderInterface);

        mName = "NFC type3 tag";
        mDescription = "NFC type3 - ISO/IEC 18092";

        //Create the Type3Command
        mType3Cmd = new Type3Command(rfReaderInterface);

        //Initialize the mUid parameter
        mUid = Arrays.copyOf(manufacturerId, manufacturerId.length);

        //The Manufacturer Id is the same than the mUid
        mManufacturerId = Arrays.copyOf(manufacturerId, manufacturerId.length);

        // This call needs mType3Cmd and mUid set first, because it reads block 0 with the UID. A
        // checksum mismatch does not stop construction; the attribute fields then keep their zero
        // defaults.
        refreshAttributeInformationBlock();

        //Create the NDEF command
        mNdefCmd = new NdefType3Command(rfReaderInterface);

        // Create the cache
        mCache = new TagCache();
    }

    /**
     * @see NFCTag#NFCTag(RFReaderInterface).
     * @param rfReaderInterface map the specific tag protocol to the RF transport method
     * @throws STException
     */
    public Type3Tag(RFReaderInterface rfReaderInterface) throws STException {
        // The identifier is the IDm of the tag that answers a polling.
        this(rfReaderInterface, new Type3Command(rfReaderInterface).checkType3TagPresence());
    }

    /**
     * Return the Type3Command.
     * @return : the type3Command
     */
    public Type3Command getType3Command() {
        return mType3Cmd;
    }

    /**
     * Update the Type3Tag attributes from memory.
     * @return : True if the update is successful, else False
     * @throws STException
     */
    public boolean refreshAttributeInformationBlock() throws STException {

        byte[] attrInfoBlock;
        int attributeInfoCrc = 0;
        int tempCrc = 0;

        // A null result or a block that is not exactly 16 bytes throws CMD_FAILED. A bad checksum
        // instead returns false and leaves every attribute field unchanged.
        attrInfoBlock = mType3Cmd.readBlock(mUid, T3T_ATTRIBUTE_INFO_BLOCK_ADDRESS);

        if (attrInfoBlock == null || attrInfoBlock.length != 16) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        // Check the CRC
        attributeInfoCrc = ((attrInfoBlock[T3T_ATTRIBUTE_INFO_CHECKSUM_ADDRESS_IN_BYTE] << 8) & 0x0000FF00) + (attrInfoBlock[T3T_ATTRIBUTE_INFO_CHECKSUM_ADDRESS_IN_BYTE + 1] & 0x000000FF);
        // The checksum is the plain sum of bytes 0-13 taken as unsigned values. It is at most 14 ×
        // 255 = 3570, so it always fits the two stored bytes. Example: bytes summing to 0x01A3
        // must be stored as 0x01, 0xA3.
        for (int i = 0; i < 14; i++) {
            tempCrc = tempCrc + (attrInfoBlock[i] & 0x000000FF);
        }

        // Returns False if the CRCs are not identical
        if (attributeInfoCrc != tempCrc) {
            return false;
        }

        // Update the attributes
        mVer = attrInfoBlock[T3T_ATTRIBUTE_INFO_VER_ADDRESS_IN_BYTE];
        mNbr = attrInfoBlock[T3T_ATTRIBUTE_INFO_NBR_ADDRESS_IN_BYTE];
        mNbw = attrInfoBlock[T3T_ATTRIBUTE_INFO_NBW_ADDRESS_IN_BYTE];
        // The masks strip sign extension from the bytes: 0x00, 0x0D gives 13 blocks, and 0x80,
        // 0x00 gives 32768 rather than a negative value.
        mNMaxB = ((attrInfoBlock[T3T_ATTRIBUTE_INFO_NMAXB_ADDRESS_IN_BYTE] << 8) & 0x0000FF00) + (attrInfoBlock[T3T_ATTRIBUTE_INFO_NMAXB_ADDRESS_IN_BYTE + 1] & 0x000000FF);
        mWriteFlag = attrInfoBlock[T3T_ATTRIBUTE_INFO_WRITEFLAG_ADDRESS_IN_BYTE];
        mRWFlag = attrInfoBlock[T3T_ATTRIBUTE_INFO_RWFLAG_ADDRESS_IN_BYTE];
        // 24-bit big-endian length, e.g. 0x00, 0x01, 0x20 gives 288 bytes.
        mLn = ((attrInfoBlock[T3T_ATTRIBUTE_INFO_LN_ADDRESS_IN_BYTE] << 16) & 0x00FF0000) + ((attrInfoBlock[T3T_ATTRIBUTE_INFO_LN_ADDRESS_IN_BYTE + 1] << 8) & 0x0000FF00) + (attrInfoBlock[T3T_ATTRIBUTE_INFO_LN_ADDRESS_IN_BYTE + 2] & 0x000000FF);
        mChecksum = attributeInfoCrc;

        return true;
    }

    /**
     * Update the Attribute Information Block with given Buffer from given address.
     *
     * @param byteAddressInAttributeInfoBlock : The address in the Attribute Information Block
     * @param buffer : The buffer to write
     * @return : True if the update is successful, else False
     * @throws STException : STException.STExceptionCode.CMD_FAILED if the Attribute Information Block reading failed.
     */
    public boolean updateAttributeInformationBlock(int byteAddressInAttributeInfoBlock, byte[] buffer) throws STException{
        byte[] attrInfoBlock;

        // Read-modify-write: the current block is read first so bytes outside buffer keep their
        // values. byteAddressInAttributeInfoBlock plus buffer.length must not exceed 16, or
        // System.arraycopy throws IndexOutOfBoundsException before anything is written.
        attrInfoBlock = mType3Cmd.readBlock(mUid, T3T_ATTRIBUTE_INFO_BLOCK_ADDRESS);

        if (attrInfoBlock == null || attrInfoBlock.length != 16) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        //Copy buffer in Attribute Information Block at given address
        System.arraycopy(buffer, 0, attrInfoBlock, byteAddressInAttributeInfoBlock, buffer.length);

        //Calculate new checksum and copy it in Block Buffer
        byte[] checksum = calculateChecksum(Arrays.copyOf(attrInfoBlock, 14));
        // The sum covers bytes 0-13 after the patch. Bytes 14-15 are then overwritten with it, so
        // checksum bytes inside buffer never reach the tag. The value returned below comes from
        // re-reading the block after the write.
        System.arraycopy(checksum, 0, attrInfoBlock, T3T_ATTRIBUTE_INFO_CHECKSUM_ADDRESS_IN_BYTE, checksum.length);

        //Write new Attribute information block
        mType3Cmd.writeBlock(mUid, T3T_ATTRIBUTE_INFO_BLOCK_ADDRESS, attrInfoBlock);

        //refresh attribute information block values
        return refreshAttributeInformationBlock();
    }

    /**
     * Calculate the checksum for Attribute information block
     *
     * @param buffer :The buffer used to calculate the checksum
     * @return The checksum calculated
     * @throws STException : STException.STExceptionCode.INVALID_DATA_PARAM if the given buffer is null.
     */
    public byte[] calculateChecksum(byte[] buffer) throws STException {
        // A null buffer throws INVALID_DATA_PARAM. An empty array gives a sum of 0.
        if(buffer == null) {
            throw new STException(STException.STExceptionCode.INVALID_DATA_PARAM);
        }

        int attributeInfoCrc = 0;
        for (int i = 0; i < buffer.length; i++) {
            // Bytes are added as unsigned values from 0 to 255.
            attributeInfoCrc = attributeInfoCrc + (buffer[i] & 0x000000FF);
        }
        return Helper.convertIntTo2BytesHexaFormat(attributeInfoCrc);
    }


    /**
     * Return the version of the NDEF Mapping. Bits 7-4 give the major version, bit 3-0 give the minor version.
     * @return: The version of the NDEF Mapping.
     */
    public byte getNdefMappingVersion() {
        return mVer;
    }

    /**
     * Return Nbr parameter, Number of Blocks that can be checked by one Check command.
     * @return Nbr parameter
     */
    public byte getNumberOfBlocksForOneCheckCommand() {
        return mNbr;
    }

    /**
     * Return Nbw parameter, Number of Blocks that can be updated by one UpdateBinary command.
     * @return Nbw parameter
     */
    public byte getNumberOfBlocksForOneUpdateCommand() {
        return mNbw;
    }

    /**
     * Return the maximum number of blocks available for NDEF data.
     * @return maximum number of blocks available for NDEF data.
     */
    public int getNumberOfBlocksForNdefData() {
        return mNMaxB;
    }


    /**
     * Return the WriteFlag value.
     * @return True if a Write in progress, else False.
     */
    public byte getWriteFlag() {
        return mWriteFlag;
    }

    /**
     * Update the in memory WriteFlag value and the value in memory.
     * @param writeFlag The flag to write
     * @throws STException The tag Write operation failed
     */
    public void setWriteFlag(byte writeFlag) throws STException{
        byte[] newWriteFlagValue = new byte[1];
        newWriteFlagValue[0] = writeFlag;
        // Goes through updateAttributeInformationBlock so the checksum is recomputed with the new
        // flag.
        updateAttributeInformationBlock(T3T_ATTRIBUTE_INFO_WRITEFLAG_ADDRESS_IN_BYTE, newWriteFlagValue);
    }

    /**
     * Return the RWFlag value.
     * @return True if the Type3Tag is in read/write mode, False in read only mode.
     */
    public byte getRWFlag() {
        return mRWFlag;
    }

    /**
     * Update the in memory RWFlag value and the value in memory.
     * @param rwFlag The Flag to write
     * @throws STException The tag Write operation failed
     */
    public void setRWFlag(byte rwFlag) throws STException{
        byte[] newRWFlagValue = new byte[1];
        newRWFlagValue[0] = rwFlag;
        // Same path as setWriteFlag, keeping the checksum in step with byte 10.
        updateAttributeInformationBlock(T3T_ATTRIBUTE_INFO_RWFLAG_ADDRESS_IN_BYTE, newRWFlagValue);
    }

    /**
     * Return Ln, actual length of the NDEF data.
     * @return actual length of the NDEF data.
     */
    public int getLn() {
        return mLn;
    }

    /**
     * Set Ln, actual length of the NDEF data.
     * @param newNDEFMessageLength int actual length of the NDEF data value.
     * @throws STException : Throw an STException if the write in tag memory failed.
     */
    public void setLn(int newNDEFMessageLength) throws STException {
        // The three bytes land at offsets 11-13, and the checksum is recomputed by
        // updateAttributeInformationBlock.
        byte[] newNDEFMessageLengthInByteArray = Helper.convertIntTo3BytesHexaFormat(newNDEFMessageLength);
        updateAttributeInformationBlock(T3T_ATTRIBUTE_INFO_LN_ADDRESS_IN_BYTE, newNDEFMessageLengthInByteArray);
    }

    /**
     * Return the Checksum.
     * @return Checksum.
     */
    public int getChecksum() {
        return mChecksum;
    }

    /**
     * Set the Attribute Information Block Checksum.
     * @param newChecksum int to update the checksum.
     * @throws STException Throw an STException if the write in tag memory failed.
     */
    public void setChecksum(int newChecksum) throws STException {
        byte[] newChecksumInByteArray = Helper.convertIntTo2BytesHexaFormat(newChecksum);
        // Written as given, with no recomputation. A value other than the sum of bytes 0-13 makes
        // the next refreshAttributeInformationBlock return false. mChecksum is not changed here.
        mType3Cmd.writeBytes(mUid, T3T_ATTRIBUTE_INFO_CHECKSUM_ADDRESS_IN_BYTE, newChecksumInByteArray);
    }

    /**
     * return the block size in bytes.
     * @return the block size in bytes.
     */
    public int getBlockSizeInBytes() {
        return mType3Cmd.getBlockSize();
    }

    /**
     * Return True if the Type3 tag is present in the RF field.
     * @return True if the Type3 tag is present in the RF field.
     * @throws STException
     */
    public boolean isType3TagPresent() throws STException {
        // True only when the identifier from the presence check matches mUid byte for byte.
        return (Arrays.equals(mType3Cmd.checkType3TagPresence(), mUid));
    }

    /**
     * {@inheritDoc}
     * @return the size in bytes
     */
    @Override
    public int getMemSizeInBytes() throws STException {
        // Counts 16 bytes per block, the same size the attribute block check expects; e.g. NMaxB
        // 13 gives 208 bytes. The result is 0 until a refresh succeeds.
        return (mNMaxB * 16);
    }

    /**
     * Read blocks from the tag memory.
     * @param firstBlockAddress index of the first block to read
     * @param sizeInBlocks number of blocks.
     * @return byte[]
     * @throws STException
     */
    public byte[] readBlocks(int firstBlockAddress, int sizeInBlocks) throws STException {
        // mManufacturerId holds the same bytes as mUid, so it addresses the same tag.
        return mType3Cmd.readBlocks(mManufacturerId, firstBlockAddress, sizeInBlocks);
    }

    /**
     * Write blocks into the tag memory.
     * @param startAddressInBlocks : block address where to write
     * @param buffer : the bytes to write
     * @throws STException
     */
    public void writeBlocks(int startAddressInBlocks, byte[] buffer) throws STException {
        mType3Cmd.writeBlocks(mManufacturerId, startAddressInBlocks, buffer);
    }

    /**
     * {@inheritDoc}
     * @param startAddressInByte : byte address where to Read
     * @param sizeInBytes : the block size
     * @return byte[]
     *         the byte read
     * @throws STException
     */
    @Override
    public byte[] readBytes(int startAddressInByte, int sizeInBytes) throws STException {
        return mType3Cmd.readBytes(mManufacturerId, startAddressInByte, sizeInBytes);
    }

    /**
     * {@inheritDoc}
     * @param startAddressInByte : byte address where to write
     * @param buffer : the bytes to write
     * @throws STException
     */
    @Override
    public void writeBytes(int startAddressInByte, byte[] buffer) throws STException {
        mType3Cmd.writeBytes(mManufacturerId, startAddressInByte, buffer);
    }

    /**
     * Write an NDEF message into the tag.
     * @param ndefMsg : The ndefMessage to write
     * @throws STException
     */
    @Override
    public void writeNdefMessage(NDEFMsg ndefMsg) throws STException {
        if (ndefMsg == null) {
            throw new STException(STException.STExceptionCode.INVALID_DATA_PARAM);
        }

        // The old message leaves the cache before the write, so it is no longer cached if the
        // write throws.
        mCache.remove(mNdefMsg);

        this.mNdefCmd.writeNdefMessage(this.mUid, ndefMsg);

        // The cache holds the result of ndefMsg.copy() rather than the caller's object.
        mNdefMsg = ndefMsg.copy();
        mCache.add(mNdefMsg);
    }

    /**
     * Read the NDEF message from the tag.
     * @return NDEFMsg
     *        the Ndef message
     * @throws STException
     */
    @Override
    public NDEFMsg readNdefMessage() throws STException {
        // Check the Cache
        if ((mCache.isCacheActivated()) && (mCache.isCacheValid(mNdefMsg)))
            return mNdefMsg.copy();

        // If the cache is not valid, remove it
        mCache.remove(mNdefMsg);

        // Reads the file
        this.mNdefMsg = mNdefCmd.readNdefMessage(this.mUid);

        // Add ndef message into cache and return it
        if (mNdefMsg != null) {
            // A null read is not cached, and mNdefMsg is left null.
            mCache.add(mNdefMsg);
            return mNdefMsg.copy();
        }

        return null;
    }

    // From interface CacheInterface
    @Override
    public void invalidateCache() {
        // The cache methods only forward to mCache.
        mCache.invalidateCache();
    }

    @Override
    public void validateCache() {
        mCache.validateCache();
    }

    @Override
    public void activateCache() {
        mCache.activateCache();
    }

    @Override
    public void deactivateCache() {
        mCache.deactivateCache();
    }

    @Override
    public boolean isCacheValid() {
        return mCache.isCacheValid();
    }

    @Override
    public boolean isCacheActivated() {
        return mCache.isCacheActivated();
    }

    @Override
    public void updateCache() throws STException {
       mCache.updateCache();
    }

    @Override
    public byte[] readCCFile() throws STException {
        // Attributes are kept in the block 0 attribute information block, not in a CC or system
        // file. These interface methods therefore always throw NOT_SUPPORTED.
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public void writeCCFile() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public void writeCCFile(byte[] aCCBuffer) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public void initEmptyCCFile() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public int getCCFileLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte getCCMagicNumber() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte getCCMappingVersion() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public int getCCMemorySize() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte getCCReadAccess() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte getCCWriteAccess() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte[] readSysFile() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public int getSysFileLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Command interface.
     */
    protected Type3Command mType3Cmd;

    /**
     * Manufacturer Id.
     */
    protected byte[] mManufacturerId;

    /**
     *  Tag cache
     */
    protected TagCache mCache;
    /** Version of the NDEF Mapping */
    protected byte mVer = 0;
    /** Number of Blocks that can be checked by one Check command*/
    protected byte mNbr = 0;
    /** Number of Blocks that can be updated by one UpdateBinary command*/
    protected byte mNbw = 0;
    /** Maximum number of blocks available for NDEF data */
    protected int mNMaxB = 0;
    /** WriteFlag (True if a Write in progress) */
    protected byte mWriteFlag = 0;
    /** RWFlag (True if the Type3Tag is in read/write mode, False in read only mode)*/
    protected byte mRWFlag = 0;
    /** Ln (Actual length of the NDEF data) */
    protected int mLn = 0;
    /** Checksum */
    protected int mChecksum = 0;

    /** first block number for the ndef file (block 0 is reserved) **/
    public static final int T3T_NDEF_FIRST_BLOCK_NUMBER = 1;

    /** first byte address for the ndef file **/
    public static final int T3T_NDEF_FIRST_BYTE_ADDRESS = 16;

    /**
     * Type3Tag NDEF Command
     */
    protected NdefType3Command mNdefCmd;
}
