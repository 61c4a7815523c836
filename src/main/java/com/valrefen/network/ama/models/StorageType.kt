/*
 * Maps stored integer codes to storage kinds, falling back to Unknown for any code with no match.
 */
package com.valrefen.network.ama.models

enum class StorageType(val value: Int) {
  Unknown(0),
  Azure(1),
  FilePath(2);

  companion object {
    @JvmStatic
    fun getStorageType(storageType: Int): StorageType {
      for (type in values()) {
        if (storageType == type.value)
          return type
      }
      return Unknown
    }
  }
}
