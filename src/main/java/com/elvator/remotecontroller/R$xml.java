/*
 * Holds the provider_paths int identifier as a compile-time constant.
 */
package com.elvator.remotecontroller;

public final class R$xml
{
  public static final int provider_paths = 2131886080;

  private R$xml() {}
}
