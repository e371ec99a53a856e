/*
 * Reads single entries from a zip-format APK through a caller-supplied byte-range reader, without
 * loading the whole archive. readEntry finds the end-of-central-directory record in the tail and
 * walks the central directory to the named entry. readEntryContent then reads the local header and
 * data, inflates deflated data and verifies the length and CRC. read passes the manifest bytes to
 * binaryXmlVersion, which parses Android binary XML for the version code. Every structural
 * violation surfaces as an IOException from check.
 */
package com.talvavel.breakmonster;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class TeraApkVersion {
    /**
     * Size caps in bytes: the manifest and notes caps apply to both the compressed and the
     * uncompressed size, and the directory cap limits the central directory.
     */
    private static final int MAX_MANIFEST = 262_144;
    private static final int MAX_NOTES = 131_072;
    private static final int MAX_DIRECTORY = 512 * 1024;

    /**
     * Callers index the returned array as though it holds exactly length bytes starting at offset.
     */
    interface RangeReader {
        byte[] read(long offset, int length) throws IOException;
    }

    /**
     * size is the total archive length. The result combines versionCodeMajor and versionCode from
     * the manifest.
     */
    static long read(long size, RangeReader reader) throws IOException {
        return binaryXmlVersion(readEntry(
                size,
                reader,
                "AndroidManifest.xml",
                MAX_MANIFEST
        ));
    }

    static byte[] readUpdateNotes(long size, RangeReader reader) throws IOException {
        return readEntry(size, reader, "assets/update_notes.json", MAX_NOTES);
    }

    private static byte[] readEntry(
            long size,
            RangeReader reader,
            String name,
            int maxSize
    ) throws IOException {
        // The end of central directory record sits in the last 22 + 65535 bytes.
        int tailSize = (int) Math.min(size, 65_557L);
        // An archive shorter than one 22-byte record cannot be valid.
        check(tailSize >= 22);
        long tailOffset = size - tailSize;
        ByteBuffer tail = buffer(reader.read(tailOffset, tailSize));
        long directoryOffset = 0;
        long directorySize = 0;
        boolean found = false;
        // Scans backward from the last position where a full record fits, so the candidate nearest
        // the end is tried first.
        int latest = tailSize - 22;
        for (int i = latest; i >= 0; i--) {
            // End of central directory signature.
            if (tail.getInt(i) != 0x06054b50) continue;
            int length = readUnsignedShort(tail, i + 20);
            // The record's comment must end exactly at the end of the file. For tailSize 65557 and
            // an empty comment, only i = 65535 passes, which rejects signature bytes that happen
            // to appear inside a comment.
            if (i + 22 + length != tailSize) continue;
            // Nonzero disk numbers, or differing per-disk and total entry counts, mean a
            // multi-disk archive, which is rejected.
            check(readUnsignedShort(tail, i + 4) == 0);
            check(readUnsignedShort(tail, i + 6) == 0);
            check(readUnsignedShort(tail, i + 8)
                    == readUnsignedShort(tail, i + 10));
            directorySize = readUnsignedInt(tail, i + 12);
            directoryOffset = readUnsignedInt(tail, i + 16);
            // The directory must hold at least one 46-byte header and must end before this record.
            // tailOffset + i is the record's absolute position.
            check(directorySize >= 46
                    && directorySize <= MAX_DIRECTORY
                    && directoryOffset + directorySize
                    <= tailOffset + i);
            found = true;
            break;
        }
        if (!found) throw new IOException("APK entry missing: " + name);
        ByteBuffer central = buffer(reader.read(
                directoryOffset,
                (int) directorySize
        ));
        int offset = 0;
        // Each header is 46 fixed bytes followed by the name, the extra field and the comment, so
        // next points at the following header.
        while (offset < central.capacity()) {
            check(central.capacity() - offset >= 46);
            // Central directory file header signature.
            check(central.getInt(offset) == 0x02014b50);
            int nameLength = readUnsignedShort(central, offset + 28);
            int extraLength = readUnsignedShort(central, offset + 30);
            int commentLength = readUnsignedShort(central, offset + 32);
            int next = offset + 46 + nameLength + extraLength
                    + commentLength;
            check(next <= central.capacity());
            // The name is decoded as UTF-8 regardless of the entry's flags.
            String entryName = new String(
                    central.array(),
                    offset + 46,
                    nameLength,
                    StandardCharsets.UTF_8
            );
            // The first matching entry wins, so later duplicates are ignored.
            if (entryName.equals(name)) {
                // Passing directoryOffset as the bound keeps the local header and the data before
                // the central directory. Fields come from header offsets 42 (local offset), 20
                // (compressed size), 24 (size), 16 (CRC) and 10 (method).
                return readEntryContent(
                        reader,
                        directoryOffset,
                        readUnsignedInt(central, offset + 42),
                        readUnsignedInt(central, offset + 20),
                        readUnsignedInt(central, offset + 24),
                        readUnsignedInt(central, offset + 16),
                        readUnsignedShort(central, offset + 10),
                        maxSize
                );
            }
            offset = next;
        }
        throw new IOException("APK entry missing: " + name);
    }

    private static byte[] readEntryContent(
            RangeReader reader,
            long size,
            long localOffset,
            long compressedSize,
            long expectedSize,
            long expectedCrc,
            int method,
            int maxSize
    ) throws IOException {
        // Empty entries fail here, and so do entries over maxSize. This also keeps the int casts
        // below in range.
        check(compressedSize > 0
                && compressedSize <= maxSize
                && expectedSize > 0
                && expectedSize <= maxSize
                && localOffset + 30 <= size);
        ByteBuffer header = buffer(reader.read(localOffset, 30));
        // Local file header signature.
        check(header.getInt(0) == 0x04034b50);
        // The local header's method must agree with the central directory's method.
        check(readUnsignedShort(header, 8) == method);
        // Encrypted entries are not supported.
        check((readUnsignedShort(header, 6) & 0x0001) == 0);
        // Data starts after the local name and extra field, whose lengths may differ from the
        // central directory's.
        long dataOffset = localOffset + 30
                + readUnsignedShort(header, 26)
                + readUnsignedShort(header, 28);
        check(dataOffset + compressedSize <= size);
        byte[] bytes = reader.read(
                dataOffset,
                (int) compressedSize
        );
        // 8 = deflate, 0 = stored.
        if (method == 8) {
            // nowrap mode reads raw deflate data with no zlib header, which is the form zip uses.
            Inflater inflater = new Inflater(true);
            try (
                    InflaterInputStream stream = new InflaterInputStream(
                            new ByteArrayInputStream(bytes),
                            inflater
                    )
            ) {
                // The output is sized from the directory's uncompressed size. A stream that ends
                // early returns -1 and fails the read > 0 check.
                byte[] output = new byte[(int) expectedSize];
                int offset = 0;
                while (offset < output.length) {
                    int read = stream.read(
                            output,
                            offset,
                            output.length - offset
                    );
                    check(read > 0);
                    offset += read;
                }
                // Any output beyond the declared size is rejected.
                check(stream.read() == -1);
                bytes = output;
            } finally {
                // Releases the inflater's native memory even when a check throws.
                inflater.end();
            }
        } else {
            // Only stored (0) and deflate (8) are accepted.
            check(method == 0);
        }
        // The CRC is computed over the uncompressed bytes.
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        check(bytes.length == expectedSize
                && crc32.getValue() == expectedCrc);
        return bytes;
    }

    private static long binaryXmlVersion(byte[] xml) throws IOException {
        ByteBuffer data = buffer(xml);
        // The outer chunk must be type 3 (XML) and its declared size must equal the array length.
        check(xml.length >= 8
                && readUnsignedShort(data, 0) == 3
                && readUnsignedInt(data, 4) == xml.length);
        // The header size at offset 2 gives the start of the first child chunk.
        int offset = readUnsignedShort(data, 2);
        check(offset >= 8);
        int names = 0;
        int resourceCount = 0;
        while (offset < xml.length) {
            check(xml.length - offset >= 8);
            int type = readUnsignedShort(data, offset);
            int header = readUnsignedShort(data, offset + 2);
            long chunk = readUnsignedInt(data, offset + 4);
            // Because chunk is at least header and header is at least 8, each loop step advances,
            // and no chunk extends past the array.
            check(header >= 8
                    && chunk >= header
                    && chunk <= xml.length - offset);
            // Resource map chunk.
            if (type == 0x0180) {
                // names points at the array of 32-bit attribute resource ids. For example, a
                // 40-byte chunk with an 8-byte header yields 8 ids.
                names = offset + header;
                resourceCount = (int) (chunk - header) / 4;
            }
            // First start-element chunk, the manifest tag.
            if (type == 0x0102) {
                // The start-element body holds 20 fixed bytes, which include the attribute layout
                // at tag + 8, tag + 10 and tag + 12.
                check(chunk >= (long) header + 20);
                int tag = offset + header;
                int attributeOffset = readUnsignedShort(data, tag + 8);
                int attributeSize = readUnsignedShort(data, tag + 10);
                int attributeCount = readUnsignedShort(data, tag + 12);
                check(attributeOffset >= 20
                        && attributeSize >= 20
                        && (long) header + attributeOffset
                        + (long) attributeSize * attributeCount <= chunk);
                // If the resource map has not appeared before this chunk, resourceCount stays 0,
                // every attribute is skipped, and the version check below fails.
                long versionCode = 0;
                long versionCodeMajor = 0;
                for (int index = 0; index < attributeCount; index++) {
                    int entry = tag + attributeOffset + index * attributeSize;
                    // An attribute's name index is looked up in the resource map. Names without a
                    // map entry cannot be version attributes.
                    long nameIndex = readUnsignedInt(data, entry + 4);
                    if (nameIndex >= resourceCount) continue;
                    // Only integer-typed values.
                    if ((data.get(entry + 15) & 0xff) != 0x10) continue;
                    // The typed value begins at entry + 12, with its type at byte 15 and its data
                    // at bytes 16 to 19.
                    int resource = data.getInt((int) nameIndex * 4 + names);
                    // If an attribute repeats, its last occurrence wins.
                    if (resource == android.R.attr.versionCode) {
                        versionCode = readUnsignedInt(data, entry + 16);
                    }
                    if (resource == android.R.attr.versionCodeMajor) {
                        versionCodeMajor = readUnsignedInt(data, entry + 16);
                    }
                }
                // The major code fills the upper 32 bits. For example, major 1 and code 5 give
                // 4294967301.
                long version = (versionCodeMajor << 32) | versionCode;
                // A missing version code leaves zero, which is rejected.
                check(version > 0);
                return version;
            }
            offset += (int) chunk;
        }
        throw new IOException("APK version missing");
    }

    private static ByteBuffer buffer(byte[] bytes) {
        // Both the zip structures and the binary XML are little-endian.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static long readUnsignedInt(ByteBuffer data, int offset) {
        // Widens the value to long so that sizes and offsets of 2^31 or more stay positive.
        return Integer.toUnsignedLong(data.getInt(offset));
    }

    private static int readUnsignedShort(ByteBuffer data, int offset) {
        return Short.toUnsignedInt(data.getShort(offset));
    }

    private static void check(boolean value) throws IOException {
        if (!value) throw new IOException("Malformed APK metadata");
    }
}
