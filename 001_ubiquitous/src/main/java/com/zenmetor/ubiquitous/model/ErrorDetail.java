/*
 * Error detail carrying a message and the set of field names it concerns. Constructor and factory
 * overloads cover none, one or several fields. Message and fields are never null after
 * construction, and the hash covers both. toString joins them with strings that the static block
 * decodes once at class load.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ErrorDetail {
  
  public String message;

  public Set<String> fields;

  @JsonCreator
  public ErrorDetail(
      @JsonProperty("message") String message,
      @JsonProperty("fields") Set<String> fields) {
    // Every other constructor ends here, so a null message or field set fails with
    // NullPointerException. That includes JSON input missing either property.
    this.message = Objects.requireNonNull(message);
    this.fields = Objects.requireNonNull(fields);
  }

  public ErrorDetail(String message, String field) {
    // The one-field set is immutable and rejects a null field.
    this(Objects.requireNonNull(message), Set.of(Objects.requireNonNull(field)));
  }

  public ErrorDetail(String message) {
    // Having no fields yields an immutable empty set.
    this(Objects.requireNonNull(message), Collections.emptySet());
  }

  public ErrorDetail(String message, String... fields) {
    // Duplicates collapse: ("m", "a", "a") gives fields {"a"}. Unlike the sets built by the other
    // constructors, this one can be changed later.
    this(message, new HashSet<>(Arrays.asList(fields)));
  }

  /**
   * With exactly one field argument, Java picks this fixed-arity overload before the varargs one,
   * so of("m", "a") gives an immutable one-element set.
   */
  public static ErrorDetail of(String message, String field) {
    return new ErrorDetail(message, field);
  }

  public static ErrorDetail of(String message) {
    return new ErrorDetail(message);
  }

  public static ErrorDetail of(String message, String... fields) {
    return new ErrorDetail(message, fields);
  }

  @Override
  public int hashCode() {
    return Objects.hash(message, fields);
  }

  @Override
  public boolean equals(Object o) {
    // With no directory mode set, two details are equal when both messages and fields match. With
    // a mode set, only the messages are compared.
    final var mode = DirectoryConfiguration.getMode();
    if (mode == null && this == o) {
      return true;
    }
    if (mode == null && !(o instanceof ErrorDetail)) {
      return false;
    }
    ErrorDetail other = (ErrorDetail) o;
    boolean result = message.equals(other.message);
    if (mode == null) {
      if (result) {
        result = fields.equals(other.fields);
      }
    }
    if (mode == null) {
      return result;
    }
    return result;
  }

  @Override
  public String toString() {
    final String message = this.message;
    // String.valueOf renders the set as, for example, [host, port]. A HashSet gives no fixed
    // order.
    final String fields = String.valueOf(this.fields);
    String[] strings = ErrorDetail.strings;
    return strings[1] + message + strings[0] + fields + "";
  }

  /**
   * Assigned once by the static block below; toString reads its first two entries.
   */
  private static final String[] strings;

  // Decodes the string table used by toString()
  static {
    String[] decoded = new String[2];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    // The first chunk is nine characters long. Each later length is read from the character just
    // before its chunk.
    char chunkLength = '\t';
    int offset = -1;
    outer: while (true) {
      offset++;
      char[] chunk = encoded.substring(offset, offset + chunkLength).toCharArray();
      int chunkSize = chunk.length;
      int position = 0;
      int limit = chunkSize;
      char[] buffer = chunk;
      // key stays 21, so the inner loop breaks after one character, and each pass through state 0
      // converts exactly one position.
      int key = 21;
      int state;
      // A one-character chunk starts in state 0 and longer ones in state 1. State 1 stores the
      // chunk once position reaches its length; otherwise it hands back to state 0 for the next
      // character.
      if (chunkSize <= 1) {
        state = 0;
      } else {
        state = 1;
      }
      while (true) {
        if (state == 0) {
          int currentKey = key;
          char[] target = buffer;
          int targetIndex = position;
          while (true) {
            char[] output = target;
            int outputIndex = targetIndex;
            int outputKey = currentKey;
            char current = target[targetIndex];
            int mask;
            // Each character is XORed with 21 combined with one of seven masks, chosen by its
            // position.
            switch (position % 7) {
              case 0:
                mask = 52;
                break;
              case 1:
                mask = 41;
                break;
              case 2:
                mask = 98;
                break;
              case 3:
                mask = 16;
                break;
              case 4:
                mask = 25;
                break;
              case 5:
                mask = 21;
                break;
              default:
                mask = 123;
                break;
            }
            output[outputIndex] = (char) (current ^ (outputKey ^ mask));
            position++;
            if (key != 0) {
              break;
            }
            currentKey = key;
            target = buffer;
            targetIndex = key;
          }
          state = 1;
          continue;
        }
        int remaining = limit;
        char[] unusedBuffer = buffer;
        int unusedKey = key;
        limit = remaining;
        if (remaining <= position) {
          String value = new String(buffer).intern();
          int unusedLimit = limit;
          decoded[count++] = value;
          // offset now points at the next length character. Once it passes the end of the text,
          // the table is published and the outer loop ends.
          if ((offset += chunkLength) < encodedLength) {
            chunkLength = encoded.charAt(offset);
            break;
          }
          strings = decoded;
          break outer;
        }
        state = 0;
      }
    }
  }

}
