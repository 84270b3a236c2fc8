package com.juul.kable;

public final class R {
  private R() {}

  public static final class string {
    public static final int androidx_startup = 2131689501;

    private string() {}
  }
}
