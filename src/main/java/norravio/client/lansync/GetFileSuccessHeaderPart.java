/*
 * Builds and parses the body a peer returns for a successful file fetch: the served file's hash
 * and size as UTF-8 JSON behind a 4-byte big-endian length. The layout matches the request body in
 * GetFileHeaderPart but is handled through ByteBuffer. serializeAsLANSyncHeader wraps it in a
 * GET_FILE_SUCCESS header with flags chosen by the caller.
 */
package norravio.client.lansync;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;

import norravio.client.common.NSSandboxContext;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;

import org.codehaus.jackson.map.ObjectMapper;

public class GetFileSuccessHeaderPart
{
    private FileMetadataEntity metadataEntity_;

    /**
     * Build the get file success header part of LAN sync.
     * @param hash SHA256 hash of the file which Base64 encoded.
     * @param size size of the file
     */
    public GetFileSuccessHeaderPart(String hash, long size) {
        this(new FileMetadataEntity(hash, size));
    }

    /**
     * Unlike the request part, no hash or size checks happen here; LANSyncClient's GetFileResult
     * later rejects a null hash or a size of zero or less.
     */
    private GetFileSuccessHeaderPart(FileMetadataEntity metadataEntity) {
        metadataEntity_ = metadataEntity;
    }

    public static GetFileSuccessHeaderPart deserialize(byte[] otherBytes)
            throws LANSyncPeerMisbehavingException
    {
        // Fewer than 4 bytes cannot hold the length prefix, so the peer is reported as misbehaving
        // before the buffer is read.
        if (otherBytes.length < 4) {
            throw new LANSyncPeerMisbehavingException("'other bytes' part too short for get file success part: " + otherBytes.length);
        }

        ByteBuffer buffer = ByteBuffer.wrap(otherBytes);

        // ByteBuffer reads big-endian by default, the same order serialize writes.
        int jsonLength = buffer.getInt();

        // The prefix must match the remaining bytes exactly. For example, a 40-byte array needs a
        // prefix of 36, and a negative prefix always fails.
        if (4 + jsonLength != otherBytes.length) {
            throw new LANSyncPeerMisbehavingException(String.format(
                    "metadata string length is %d, while 'other bytes' part length is %d",
                    jsonLength, otherBytes.length));
        }

        String json = StringUtils.utf8BytesToString(otherBytes, 4, jsonLength);

        ObjectMapper mapper = ObjectMapperFactory.instance().get();

        try {
            FileMetadataEntity bean = mapper.readValue(json, FileMetadataEntity.class);

            return new GetFileSuccessHeaderPart(bean);
        }
        catch (IOException e) {
            // A JSON parse failure becomes a FatalException, not a peer misbehaviour report.
            throw new FatalException("We can not parse the string " + json, e);
        }
    }

    public byte[] serialize() {
        ObjectMapper mapper = ObjectMapperFactory.instance().get();
        StringWriter writer = new StringWriter();

        try {
            mapper.writeValue(writer, metadataEntity_);
        }
        catch (IOException e) {
            throw new FatalException("Why this happens", e);
        }

        byte[] json = StringUtils.stringToUTF8Bytes(writer.toString());

        // The buffer is sized to exactly the prefix plus the JSON, so array returns the whole body
        // with no unused tail; a 36-byte JSON gives a 40-byte array.
        ByteBuffer otherBytes = ByteBuffer.allocate(4 + json.length);
        otherBytes.putInt(json.length);
        otherBytes.put(json);

        return otherBytes.array();
    }


    public byte[] serializeAsLANSyncHeader(NSSandboxContext sandboxContext, byte flags, byte[] aes128IV) {
        byte[] otherBytes = serialize();
        LANSyncHeader lanSyncHeader = new LANSyncHeader(sandboxContext, aes128IV, LANSyncHeader.MsgCode.GET_FILE_SUCCESS, flags, otherBytes);
        return lanSyncHeader.serialize();
    }

    public String getHash()
    {
        return  metadataEntity_.hash;
    }

    public long getSize()
    {
        return metadataEntity_.size;
    }

    private static class FileMetadataEntity {
        public String hash;
        public long size;

        /**
         * Gives the mapper an empty instance to fill when reading JSON.
         */
        public FileMetadataEntity() {}

        public FileMetadataEntity(String hash, long size) {
            this.hash = hash;
            this.size = size;
        }
    }
}
