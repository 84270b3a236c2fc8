package com.elranix.ssp.data

import android.os.Binder

/**
 * Carries an object between activities of this process in a Bundle (putBinder / getBinder).
 */
class ObjectWrapperForBinder(val data: Any?) : Binder()
