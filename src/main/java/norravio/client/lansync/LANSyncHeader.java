/*
 * Builds and parses the framed, encrypted header exchanged between LAN sync peers. serialize
 * writes a 4-byte length prefix, a 4-byte channel id length, the UTF-8 channel id, a 16-byte IV, a
 * 32-byte HMAC-SHA256 of the ciphertext and then the AES-128 ciphertext. deserialize reads that
 * layout back and uses the channel id to find the sandbox context whose keys check the HMAC and
 * decrypt the ciphertext. The decrypted plaintext holds a 4-byte protocol version, a 4-byte
 * MsgCode id, one flag byte and the message bytes. Every integer is big-endian through Guava Ints.
 */
package norravio.client.lansync;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;

import norravio.client.common.CipherUtils;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.helper.HashAlgorithms;

public class LANSyncHeader {
    /**
     * Caps the buffer that readHeaderBytes allocates from the length prefix the peer sends.
     */
    private static final int MAX_HEADER_LENGTH = 4096;

    /**
     * serialize writes this as the first plaintext int, and deserialize rejects any version other
     * than 0.
     */
    private static final int PROTOCAL_VERSION = 0;

    /**
     * Bit in the flags byte that isDataCryptDisabled tests.
     */
    public static final int FLAG_DISABLE_DATA_CRYPT = 1;

    public static enum MsgCode {
        GET_FILE(1), GET_FILE_SUCCESS(2), NO_SUCH_FILE(3), BUSY(4), LIST_DIR(5), LIST_DIR_SUCCESS(6),
        LIST_DIR_NOT_FOUND(7);

        /**
         * Maps a wire id back to its constant; any id outside 1..7 is reported as peer
         * misbehaviour rather than ignored.
         */
        private static MsgCode fromId(int id) throws LANSyncPeerMisbehavingException {
            switch (id) {
            case 1:
                return GET_FILE;
            case 2:
                return GET_FILE_SUCCESS;
            case 3:
                return NO_SUCH_FILE;
            case 4:
                return BUSY;
            case 5:
                return LIST_DIR;
            case 6:
                return LIST_DIR_SUCCESS;
            case 7:
                return LIST_DIR_NOT_FOUND;
            }

            throw new LANSyncPeerMisbehavingException("unknown id " + id);
        }

        private final int id_;

        MsgCode(int id) {
            this.id_ = id;
        }

        public int getId() {
            return this.id_;
        }
    };

    public static LANSyncHeader deserialize(InputStream is) throws LANSyncPeerMisbehavingException,
            IOException {

        // The buffer holds everything after the 4-byte length prefix, at most MAX_HEADER_LENGTH
        // bytes.
        byte[] buffer = readHeaderBytes(is);

        int offset = 0;
        if (offset + 4 > buffer.length) {
            throw new LANSyncPeerMisbehavingException("Can not get enough byte: " + buffer.length
                    + ", offset: " + offset);
        }

        int channelIdLength = Ints.fromBytes(buffer[0], buffer[1], buffer[2], buffer[3]);
        offset += 4;

        // Negative lengths are rejected, and the >= check requires at least one byte after the
        // channel id: with a 60-byte buffer and offset 4, a length of 56 fails.
        if (channelIdLength < 0 || offset + channelIdLength >= buffer.length) {
            throw new LANSyncPeerMisbehavingException("Can not get enough bytes: " + buffer.length
                    + ", offset: " + offset + " channel length: " + channelIdLength);
        }

        String channelId;
        try {
            // A CharsetDecoder reports malformed UTF-8 as CharacterCodingException instead of
            // substituting replacement characters.
            CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();

            channelId = decoder.decode(ByteBuffer.wrap(buffer, offset, channelIdLength)).toString();
        } catch (CharacterCodingException e) {
            throw new LANSyncPeerMisbehavingException("Unable to decode byte array"
                    + " as character set UTF-8", e);
        }

        offset += channelIdLength;

        // The lookup comes before any crypto work because the sandbox context supplies both the
        // HMAC key and the AES key for this channel.
        NSSandboxContext sandboxContext =
                NSSandboxContainer.instance().GetByPollingChannel(channelId);

        if (null == sandboxContext) {
            throw new LANSyncPeerMisbehavingException("We don't have a sandbox with polling channel: "
                    + channelId
                    + " This could occur in the real world even if we throws out mishaving exception."
                    + " For example, myself  is restarted and the the cached peer list on other client"
                    + " does not evicted");
        }

        if (offset + 16 > buffer.length) {
            throw new LANSyncPeerMisbehavingException("Can not get enough bytes: " + buffer.length
                    + ", offset, " + offset + " iv length: " + 16);
        }

        byte[] iv = Arrays.copyOfRange(buffer, offset, offset + 16);
        offset += 16;

        // The >= check requires at least one ciphertext byte after the 32-byte digest.
        if (offset + 32 >= buffer.length) {
            throw new LANSyncPeerMisbehavingException("can not get digest and encrypted payload");
        }

        // The HMAC is computed over everything after the digest field, which is the ciphertext,
        // the same range serialize signs.
        byte[] digest =
                HashAlgorithms.calculateHMACSHA256(
                        sandboxContext.getLANSyncHMAC256Key(),
                        buffer,
                        offset + 32,
                        buffer.length - 32 - offset);

        // The loop advances offset past the digest, so afterwards offset points at the first
        // ciphertext byte.
        for (int i = 0; i < 32; ++i) {
            if (digest[i] != buffer[offset++]) {
                throw new LANSyncPeerMisbehavingException(
                        "Invalid digest. The peer could be an attacker or the data is corrupted!");
            }
        }

        byte[] payload;
        try {
            payload =
                    CipherUtils.aes128Decrypt(buffer,
                            offset,
                            buffer.length - offset,
                            sandboxContext.getLANSyncAES128Key(),
                            iv);
        } catch (Exception e) {
            // Any exception from decryption is reported as peer misbehaviour.
            throw new LANSyncPeerMisbehavingException("The encrypted data is corrupted", e);
        }

        // From here on, offsets are relative to the decrypted plaintext.
        offset = 0;

        if (offset + 4 > payload.length) {
            throw new LANSyncPeerMisbehavingException("No protocol version");
        }
        int protocol = Ints.fromBytes(
                payload[offset++],
                payload[offset++],
                payload[offset++],
                payload[offset++]);

        if (0 != protocol) {
            throw new LANSyncPeerMisbehavingException("unmatched protocol version");
        }

        if (offset + 4 > payload.length) {
            throw new LANSyncPeerMisbehavingException("No code byte");
        }

        int code = Ints.fromBytes(
                payload[offset++],
                payload[offset++],
                payload[offset++],
                payload[offset++]);

        if (offset + 1 > payload.length) {
            throw new LANSyncPeerMisbehavingException("No flag byte");
        }

        byte flags = payload[offset++];

        // Whatever follows the flag byte is the message body, and it may be empty.
        byte[] msgBytes = Arrays.copyOfRange(payload, offset, payload.length);

        // fromId runs last, so an unknown code id is only detected after the digest check and
        // decryption have succeeded.
        return new LANSyncHeader(sandboxContext, iv, MsgCode.fromId(code), flags, msgBytes);
    }

    /**
     * Reads the 4-byte big-endian length prefix, then exactly that many bytes; ByteStreams.read
     * returns a short count only when the stream ends.
     */
    private static byte[] readHeaderBytes(InputStream is) throws LANSyncPeerMisbehavingException,
            IOException {

        byte[] buffer = new byte[4];
        if (ByteStreams.read(is, buffer, 0, buffer.length) != buffer.length) {
            throw new LANSyncPeerMisbehavingException("Request too short, we can not get header length");
        }

        int headerLength = Ints.fromByteArray(buffer);

        // A length of zero passes these checks, but deserialize then rejects the empty buffer at
        // its first length test.
        if (headerLength < 0) {
            throw new LANSyncPeerMisbehavingException("Invalid request header length: " + headerLength);
        }

        if (headerLength > MAX_HEADER_LENGTH) {
            throw new LANSyncPeerMisbehavingException("Request header too long: " + headerLength);
        }

        buffer = new byte[headerLength];
        int n = ByteStreams.read(is, buffer, 0, buffer.length);

        if (n != buffer.length) {
            throw new LANSyncPeerMisbehavingException("Can not get enough bytes, header length: "
                    + headerLength + "bytes, while we get: " + n + "bytes");
        }

        return buffer;
    }

    private final NSSandboxContext sandboxContext_;
    private final byte[] aes128IV_;
    private final MsgCode code_;
    private final byte flags_;
    private final byte[] msgBytes_;

    /**
     * Convenience form for a header with no message body.
     */
    public LANSyncHeader(NSSandboxContext sandboxContext, byte[] aes128IV, MsgCode code, byte flags) {
        this(sandboxContext, aes128IV, code, flags, new byte[] {});
    }

    public LANSyncHeader(
            NSSandboxContext sandboxContext,
            byte[] aes128IV,
            MsgCode code,
            byte flags,
            byte[] msgBytes) {

        Preconditions.checkNotNull(sandboxContext);
        Preconditions.checkNotNull(msgBytes);
        Preconditions.checkNotNull(aes128IV);
        // The IV must be exactly 16 bytes, the fixed size that deserialize reads.
        Preconditions.checkArgument(aes128IV.length == 16);

        this.sandboxContext_ = sandboxContext;
        this.aes128IV_ = aes128IV;
        this.code_ = code;
        this.flags_ = flags;
        this.msgBytes_ = msgBytes;
    }

    /**
     * Encrypts the plaintext first, then resets the same stream to build the outer frame around
     * the ciphertext; any failure is rethrown as FatalException.
     */
    public byte[] serialize() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            bos.write(Ints.toByteArray(PROTOCAL_VERSION));
            bos.write(Ints.toByteArray(code_.getId()));
            bos.write(this.flags_);

            if (msgBytes_.length > 0) {
                bos.write(msgBytes_);
            }

            byte[] plainText = bos.toByteArray();
            byte[] cipherText =
                    CipherUtils.aes128Encrypt(plainText, sandboxContext_.getLANSyncAES128Key(), aes128IV_);
            bos.reset();

            byte[] channelId = StringUtils.stringToUTF8Bytes(sandboxContext_.getChannelIdOrThrow());

            // Counts every byte after the length prefix itself: a 3-byte channel id and a 16-byte
            // ciphertext give 4 + 3 + 16 + 32 + 16 = 71, so the result is 75 bytes.
            int totalLength = 4 + channelId.length + aes128IV_.length + 32 + cipherText.length;

            bos.write(Ints.toByteArray(totalLength));

            bos.write(Ints.toByteArray(channelId.length));
            bos.write(channelId);
            bos.write(aes128IV_);
            // The HMAC covers only the ciphertext, which is exactly the range deserialize verifies
            // before it decrypts.
            bos.write(HashAlgorithms.calculateHMACSHA256(sandboxContext_.getLANSyncHMAC256Key(),
                    cipherText));
            bos.write(cipherText);

            return bos.toByteArray();
        } catch (Exception e) {
            throw new FatalException("Can not serialize the header", e);
        }
    }

    public NSSandboxContext getSandboxContext() {
        return this.sandboxContext_;
    }

    public MsgCode getCode() {
        return this.code_;
    }

    public byte getFlags() {
        return this.flags_;
    }

    public byte[] getMsgBytes() {
        return this.msgBytes_;
    }

    public byte[] getAes128IV() {
        return this.aes128IV_;
    }

    /**
     * True when the FLAG_DISABLE_DATA_CRYPT bit is set; this test ignores the other bits of the
     * flags byte.
     */
    public boolean isDataCryptDisabled() {
        return (flags_ & FLAG_DISABLE_DATA_CRYPT) != 0;
    }
}
