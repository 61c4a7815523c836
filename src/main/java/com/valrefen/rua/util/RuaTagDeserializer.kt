package com.valrefen.rua.util

import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagDeserializer
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.ImmutableByteBuffer

internal class RuaTagDeserializer {
    companion object {

        //These tags come back from RUA as ASCII, but they are technically different type we just cannot tell
        private val asciiTags = listOf(
                0x8A
        )

        internal fun deserializeTags(tags: ChipTagHolder, emvTlvData: String) {
            ChipTagDeserializer.deserializeEmvTlvTags(emvTlvData).forEach { tag ->
                if(asciiTags.contains(tag.id))
                {
                    val asciiTag = ChipTag.createAscii(tag.id, ImmutableByteBuffer.create(tag.value))
                    // A later tag with the same id overwrites an earlier one in the holder.
                    tags.put(tag.id, asciiTag)
                } else {
                    tags.put(tag.id, tag)
                }
            }
        }
    }
}
