/*
 * Gives PluginInfo a Wire ProtoAdapter: encode writes each field under its tag, encodedSize sums
 * the same tagged sizes, and decode gathers tags in any order into a new instance. Redact leaves
 * the value as it is.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax

/**
 * A plugin of a zip config: protobuf message PluginInfo { string plugin_name = 1; string md5 = 2;
 * int64 size = 3; string path = 4; } (path: where the plugin's file is installed).
 */
data class PluginInfo(
    val pluginName: String? = null,
    val md5: String? = null,
    val size: Long? = null,
    val path: String? = null
) {
    companion object {
        /**
         * Exposes ADAPTER to Java as a static field of PluginInfo rather than through Companion.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<PluginInfo> = object : ProtoAdapter<PluginInfo>(
            FieldEncoding.LENGTH_DELIMITED, PluginInfo::class, null, Syntax.PROTO_3, null, null
        ) {
            // Must add up exactly what encode writes, field for field, or a message embedding this
            // one gets a wrong length prefix; a null field adds nothing.
            override fun encodedSize(value: PluginInfo): Int =
                STRING.encodedSizeWithTag(1, value.pluginName) + STRING.encodedSizeWithTag(2, value.md5) +
                    INT64.encodedSizeWithTag(3, value.size) + STRING.encodedSizeWithTag(4, value.path)

            override fun encode(writer: ProtoWriter, value: PluginInfo) {
                STRING.encodeWithTag(writer, 1, value.pluginName)
                STRING.encodeWithTag(writer, 2, value.md5)
                INT64.encodeWithTag(writer, 3, value.size)
                STRING.encodeWithTag(writer, 4, value.path)
            }

            // Every field starts null, so a tag missing from the input stays null; a tag seen
            // twice keeps its last value, and an unknown tag is read past without being kept.
            override fun decode(reader: ProtoReader): PluginInfo {
                var pluginName: String? = null
                var md5: String? = null
                var size: Long? = null
                var path: String? = null
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> pluginName = STRING.decode(reader)
                        2 -> md5 = STRING.decode(reader)
                        3 -> size = INT64.decode(reader)
                        4 -> path = STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PluginInfo(pluginName, md5, size, path)
            }

            override fun redact(value: PluginInfo): PluginInfo = value
        }
    }
}
