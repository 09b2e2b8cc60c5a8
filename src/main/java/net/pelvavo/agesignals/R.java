package net.pelvavo.agesignals;

public final class R {
  private R() {}
}
