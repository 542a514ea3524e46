package net.dorteren.crypto;

import java.util.List;

/**
 * Minimal persistent byte map: the seam between this module and the storage the
 * app supplies. Implementations store opaque bytes.
 */
public interface KeyValueStore {
  /** The value under {@code key}, or null. */
  byte[] get(String key);

  /** Store {@code value} under {@code key}. */
  void put(String key, byte[] value);

  /** Remove {@code key}. */
  void remove(String key);

  /** All keys starting with {@code prefix}. */
  List<String> keys(String prefix);

  /** Remove every key starting with {@code prefix}. */
  void removePrefix(String prefix);
}
