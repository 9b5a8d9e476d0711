/*
 * Gives TapManifest a Wire ProtoAdapter that writes the six fields under their tags and reads them
 * back in any order, nesting PluginInfo's own adapter for the plugin list. encodedSize and encode
 * must stay in step so the byte count matches what is written.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax

/**
 * The manifest of a zip config, stored as the file "TapManifest" beside its plugin files:
 * protobuf message TapManifest { string artifact_id = 1; int32 artifact_version = 2;
 * repeated PluginInfo plugin_list = 3; string ext_info = 4; bool valid = 5; int32 code = 6; }
 * (valid: read from an installed copy; code: 0 for one, else why there is none).
 */
data class TapManifest(
    val artifactId: String? = null,
    val artifactVersion: Int = 0,
    val pluginList: List<PluginInfo> = emptyList(),
    val extInfo: String? = null,
    val valid: Boolean = false,
    val code: Int = 0
) {
    companion object {
        /**
         * Exposes ADAPTER to Java as a static field of TapManifest.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<TapManifest> = object : ProtoAdapter<TapManifest>(
            FieldEncoding.LENGTH_DELIMITED, TapManifest::class, null, Syntax.PROTO_3, null, null
        ) {
            override fun encodedSize(value: TapManifest): Int =
                STRING.encodedSizeWithTag(1, value.artifactId) + INT32.encodedSizeWithTag(2, value.artifactVersion) +
                    PluginInfo.ADAPTER.asRepeated().encodedSizeWithTag(3, value.pluginList) +
                    STRING.encodedSizeWithTag(4, value.extInfo) + BOOL.encodedSizeWithTag(5, value.valid) +
                    INT32.encodedSizeWithTag(6, value.code)

            override fun encode(writer: ProtoWriter, value: TapManifest) {
                STRING.encodeWithTag(writer, 1, value.artifactId)
                INT32.encodeWithTag(writer, 2, value.artifactVersion)
                // asRepeated writes one length-delimited field-3 entry per plugin, in list order,
                // each encoded by PluginInfo's adapter; an empty list writes no entry.
                PluginInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.pluginList)
                STRING.encodeWithTag(writer, 4, value.extInfo)
                BOOL.encodeWithTag(writer, 5, value.valid)
                INT32.encodeWithTag(writer, 6, value.code)
            }

            override fun decode(reader: ProtoReader): TapManifest {
                var artifactId: String? = null
                var artifactVersion = 0
                // Collected one entry at a time, since each field-3 occurrence in the input
                // carries a single plugin.
                val pluginList = mutableListOf<PluginInfo>()
                var extInfo: String? = null
                var valid = false
                // The scalar starting values equal the constructor defaults, so absent tags decode
                // as in an empty manifest: input holding only tag 2 with 3 decodes to artifactId
                // null, version 3, no plugins, extInfo null, valid false, code 0.
                var code = 0
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> artifactId = STRING.decode(reader)
                        2 -> artifactVersion = INT32.decode(reader)
                        3 -> pluginList.add(PluginInfo.ADAPTER.decode(reader))
                        4 -> extInfo = STRING.decode(reader)
                        5 -> valid = BOOL.decode(reader)
                        6 -> code = INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return TapManifest(artifactId, artifactVersion, pluginList, extInfo, valid, code)
            }

            // No field is marked redacted, so the value is returned unchanged.
            override fun redact(value: TapManifest): TapManifest = value
        }
    }
}
