/*
 * Builds and parses the request body of a LAN sync file fetch: the file's hash and size, plus an
 * optional original hash and size. These travel as UTF-8 JSON behind a 4-byte big-endian length.
 * serialize produces that body and serializeAsLANSyncHeader wraps it in a GET_FILE header.
 * deserialize reverses serialize and routes the result through the same argument checks as the
 * public constructor.
 */
package norravio.client.lansync;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import norravio.client.common.NSSandboxContext;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;

import org.codehaus.jackson.map.ObjectMapper;

public class GetFileHeaderPart
{

    private FileMetadataEntity metadataEntity_;

    /**
     * Build the get file header part of LAN sync.
     * @param hash SHA256 hash of the file which Base64 encoded.
     * @param size is a positive number
     */
    public GetFileHeaderPart(String hash, long size, String origHash, long origSize) {
        this(new FileMetadataEntity(hash, size, origHash, origSize));
    }

    /**
     * Both construction paths end here, so a null or empty hash, or a size of zero or less, throws
     * IllegalArgumentException even when the values come from a peer's JSON.
     */
    private GetFileHeaderPart(FileMetadataEntity metadataEntity)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(metadataEntity.hash));
        Preconditions.checkArgument(metadataEntity.size > 0);

        metadataEntity_ = metadataEntity;
    }

    public static GetFileHeaderPart deserialize(byte[] otherBytes)
            throws LANSyncPeerMisbehavingException
    {
        int offset = 0;

        // At least the 4 length bytes must be present; a shorter array is reported as peer
        // misbehaviour.
        if (offset + 4 > otherBytes.length) {
            throw new LANSyncPeerMisbehavingException("Can not get enough other bytes: " + otherBytes.length + ", offset: " + offset);
        }

        // Guava reads the four bytes big-endian, matching Ints.toByteArray in serialize.
        int jsonLength = Ints.fromBytes(otherBytes[0], otherBytes[1], otherBytes[2], otherBytes[3]);
        offset += 4;

        // The declared length must cover exactly the rest of the array. Example: a 64-byte array
        // with a length prefix of 60 passes; trailing bytes, a short body, a negative length or
        // one large enough to overflow the sum all fail here.
        if (offset + jsonLength != otherBytes.length) {
            throw new LANSyncPeerMisbehavingException(String.format(
                    "metadata string length is %d, while 'other bytes' part length is %d",
                    jsonLength, otherBytes.length));
        }

        String json = StringUtils.utf8BytesToString(otherBytes, offset, jsonLength);

        ObjectMapper mapper = ObjectMapperFactory.instance().get();

        try {

            // A JSON parse failure is wrapped in FatalException rather than reported as peer
            // misbehaviour.
            FileMetadataEntity bean = mapper.readValue(json, FileMetadataEntity.class);

            return new GetFileHeaderPart(bean);

        } catch (IOException e) {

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

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Example: a 60-byte JSON string is written as the bytes 0, 0, 0, 60 followed by those 60
        // bytes, 64 bytes in all.
        try {
            // The json length
            bos.write(Ints.toByteArray(json.length));
            // The json meta data
            bos.write(json);
        } catch (IOException e) {
            throw new FatalException("Can not serialize the get file header", e);
        }

        return bos.toByteArray();
    }

    public byte[] serializeAsLANSyncHeader(NSSandboxContext sandboxContext,
                                           byte[] aes128IV)
    {
        byte[] msgBytes = serialize();
        // The message code is GET_FILE and the flags byte is always 0; the IV is handed to the LAN
        // sync header as given.
        LANSyncHeader lanSyncHeader = new LANSyncHeader(sandboxContext, aes128IV, LANSyncHeader.MsgCode.GET_FILE, (byte)0, msgBytes);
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

    /**
     * True only when an original hash is present and either it or the original size differs from
     * the current ones. Example: a null or empty origHash gives false whatever origSize holds. An
     * origHash equal to hash, with origSize 10 and size 12, gives true.
     */
    public boolean hasDifferentOriginalMetadata() {
        return !Strings.isNullOrEmpty(metadataEntity_.origHash)
                && (!metadataEntity_.origHash.equals(metadataEntity_.hash) || metadataEntity_.origSize != metadataEntity_.size);
    }

    public String getOrigHash() {
        return metadataEntity_.origHash;
    }

    public long getOrigSize() {
        return metadataEntity_.origSize;
    }


    @Override
    public String toString()
    {
        return "GetFileHeaderPart [metadataEntity_=" + metadataEntity_ + "]";
    }

    /**
     * The JSON shape of the request. The mapper works on its public fields, and the private
     * no-argument constructor gives the mapper an empty instance to fill when reading.
     */
    private static class FileMetadataEntity {
        public String hash;
        public long size;
        public String origHash;
        public long origSize;

        private FileMetadataEntity() {
        }

        public FileMetadataEntity(String hash, long size, String origHash, long origSize) {
            this.hash = hash;
            this.size = size;
            this.origHash = origHash;
            this.origSize = origSize;
        }
        @Override
        public String toString()
        {
            return "FileMetadataEntity [hash=" + hash + ", origHash=" + origHash
                    + ", origSize=" + origSize + ", size=" + size + "]";
        }
    }
}
