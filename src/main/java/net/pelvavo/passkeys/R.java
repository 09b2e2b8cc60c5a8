package net.pelvavo.passkeys;

public final class R {
  private R() {}
}
