package com.braravio.share;

public final class R {
  private R() {}

  public static final class xml {
    public static int lingo_share_paths = 0x7f110004;

    private xml() {}
  }
}
