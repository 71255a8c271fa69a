/*
 * Exposes one accessor that supplies the raw secret bytes for session tokens.
 */
package com.zenmetor.ubiquitous.a.c;

public interface SecretsService {

  public byte[] getSessionTokenSecret();

}
