/*
 * Describes one server-side change to a file or directory: event ID, path, type, version, size,
 * hash, deletion flag, source machine and extra attributes. It is built from a Bean, whose path is
 * raw bytes and whose type is a lowercase string, or from a Builder, which always sets the event
 * ID to 0. toBean maps the fields back into a Bean. The comparison methods decide whether a local
 * file already matches the command. A match can be on the current hash and size, or on the
 * original hash and size kept in the extra attributes.
 */
package norravio.client.context;

import com.google.common.base.Preconditions;

import norravio.client.DAO.NorravioObject;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.connection.NorravioRequest;
import norravio.client.helper.NorravioRequestHelper;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.Locale;

public class DownstreamObjectCommand extends DownstreamCommand {
    /**
     * Server event ID; 0 for commands made by the Builder.
     */
    protected long id_;
    protected DownstreamObjectType objectType_;
    protected long version_;
    protected long size_;
    /**
     * Hash text compared with the local object's getSHA256HashBase64 value.
     */
    protected String hash_;
    protected boolean deleted_;
    protected boolean compressible_;
    protected String srcMachineName_;
    protected NorravioRequest.ExAttribute exAttr_;
    protected NorravioRequestHelper.AuxInfoBean auxInfo_;

    public DownstreamObjectCommand(NSSandbox sandbox, Bean bean) {
        // Decodes the path bytes against the sandbox and maps the type string. Any type other than
        // "file" or "directory" throws IllegalArgumentException.
        this(bean.id, Bean.getNorravioPathFromBytes(sandbox, bean.path),
                Bean.getObjectTypeFromStr(bean.objectType), bean.version, bean.size, bean.hash,
                bean.deleted, bean.compressible, bean.srcMachineName, bean.exAttr, bean.auxInfo);
    }

    DownstreamObjectCommand(long eventId, NorravioPath nsPath,
            DownstreamObjectType objectType, long version, long size,
            String sha256HashBase64, boolean deleted, boolean compressible,
            String srcMachineName, NorravioRequest.ExAttribute exAttr,
            NorravioRequestHelper.AuxInfoBean auxInfo) {
        super(nsPath);
        this.id_ = eventId;
        this.objectType_ = objectType;
        this.version_ = version;
        this.size_ = size;
        this.hash_ = sha256HashBase64;
        this.deleted_ = deleted;
        this.compressible_ = compressible;
        this.srcMachineName_ = srcMachineName;
        this.exAttr_ = exAttr;
        this.auxInfo_ = auxInfo;
    }

    public long getEventId() {
        return id_;
    }

    public DownstreamObjectType getObjectType() {
        return objectType_;
    }

    public long getVersion() {
        return version_;
    }

    public long getSize() {
        return size_;
    }

    public String getHash() {
        return hash_;
    }

    /**
     * Excluded from JSON so the hash is serialized only once, through getHash.
     */
    @JsonIgnore
    public String getSHA256HashBase64() {
        return hash_;
    }

    public String getSrcMachineName() {
        // Throws IllegalStateException when unset. The Builder requires a machine name, but a Bean
        // may carry none.
        Preconditions.checkState(srcMachineName_ != null);
        return srcMachineName_;
    }

    public boolean isDeleted() {
        return deleted_;
    }

    public boolean isCompressible() {
        return compressible_;
    }

    public NorravioRequestHelper.AuxInfoBean getAuxInfo() {
        return auxInfo_;
    }

    public NorravioRequest.ExAttribute getExAttr() {
        return exAttr_;
    }

    /**
     * Requires a file command and a non-directory local object with a hash. A deleted command
     * never matches; otherwise a match on either the current or the original hash and size counts.
     */
    public boolean isSameFile(NorravioObject object) {
        Preconditions.checkArgument(getObjectType() == DownstreamObjectType.FILE,
                "The downstream command is not file");
        Preconditions.checkArgument(!object.isDir(),
                "The local object is not file");
        Preconditions.checkNotNull(object.getSHA256HashBase64(),
                "Hash value is null");

        if (isDeleted())
            return false;
        else
            return isIdenticalFile(object) || isSameFileAsExAttr(object);
    }

    public boolean isIdenticalFile(NorravioObject object) {
        Preconditions.checkArgument(getObjectType() == DownstreamObjectType.FILE,
                "The downstream command is not file");
        Preconditions.checkArgument(!object.isDir(),
                "The local object is not file");
        Preconditions.checkNotNull(object.getSHA256HashBase64(),
                "Hash value is null");

        return isIdenticalFile(object.getSHA256HashBase64(), object.getSize());
    }

    public boolean isIdenticalFile(String sha256hashBase64, long size) {
        // Hash and size must both match. Example: equal hashes with sizes 100 and 101 gives false.
        // This command's hash is the receiver of equals, so it must be set.
        return getSHA256HashBase64().equals(sha256hashBase64) && getSize() == size;
    }

    public boolean isSameFileAsExAttr(NorravioObject object) {
        Preconditions.checkArgument(getObjectType() == DownstreamObjectType.FILE,
                "The downstream command is not file");
        Preconditions.checkArgument(!object.isDir(),
                "The local object is not file");
        Preconditions.checkNotNull(object.getSHA256HashBase64(),
                "Hash value is null");

        return isSameFileAsExAttr(object.getSHA256HashBase64(), object.getSize());
    }

    /**
     * Without extra attributes, or with no original object recorded in them, the result is false.
     */
    public boolean isSameFileAsExAttr(String sha256hashBase64, long size) {
        NorravioRequest.ExAttribute exAttr = getExAttr();
        if (exAttr != null && exAttr.isOrigObjectSet()) {
            return exAttr.getOrigSha256HashBase64().equals(sha256hashBase64)
                    && size == exAttr.getOrigSize();
        } else
            return false;
    }

    @Override
    public String toString() {
        return "DownstreamObjectCommand [id_=" + id_ + ", nsPath_="
                + getNorravioPath() + ", objectType_=" + objectType_
                + ", version_=" + version_ + ", size_=" + size_ + ", hash_="
                + hash_ + ", deleted_=" + deleted_ + ", compressible_="
                + compressible_ + ", srcMachineName_=" + srcMachineName_
                + ", exAttr_=" + exAttr_ + "]";
    }

    /**
     * Flat form used for conversion in both directions: the path is UTF-8 bytes and the type is
     * "file" or "directory".
     */
    public static class Bean {
        public long id;
        public byte[] path;
        public String objectType;
        public long version;
        public long size;
        public String hash;
        public boolean deleted;
        public boolean compressible;
        public String srcMachineName;
        public NorravioRequest.ExAttribute exAttr;
        public NorravioRequestHelper.AuxInfoBean auxInfo;

        public static NorravioPath getNorravioPathFromBytes(NSSandbox sandbox, byte[] bytes) {
            return NorravioPath.fromNorravioPath(sandbox, bytes);
        }

        public static DownstreamObjectType getObjectTypeFromStr(String type) {
            // The match is exact and case-sensitive, so "File" is rejected.
            if (type.equals("file"))
                return DownstreamObjectType.FILE;
            else if (type.equals("directory"))
                return DownstreamObjectType.DIRECTORY;
            else
                throw new IllegalArgumentException("unknown object type: " + type);
        }
    }

    public Bean toBean() {
        Bean bean = new Bean();
        bean.id = id_;
        bean.path = getNorravioPath().toNorravioPathUTF8Bytes();
        // Locale.ROOT keeps FILE as "file" under any default locale (a Turkish locale would change
        // the 'I'). That lets the value round-trip through getObjectTypeFromStr.
        bean.objectType = objectType_.toString().toLowerCase(Locale.ROOT);
        bean.version = version_;
        bean.size = size_;
        bean.hash = hash_;
        bean.deleted = deleted_;
        bean.compressible = compressible_;
        bean.srcMachineName = srcMachineName_;
        bean.exAttr = exAttr_;
        bean.auxInfo = auxInfo_;
        return bean;
    }

    /**
     * Path, type, version, deletion flag and machine name are required. The optional fields
     * default to size 0, no hash, not compressible, and no extra or auxiliary info.
     */
    public static final class Builder {

        private final NorravioPath path_;
        private final DownstreamObjectType objectType_;
        private final long version_;
        private final boolean deleted_;
        private final String srcMachineName_;
        private long size_ = 0;
        private String sha256HashBase64_ = null;
        private boolean compressible_ = false;
        private NorravioRequest.ExAttribute exAttr_ = null;
        private NorravioRequestHelper.AuxInfoBean auxInfo_ = null;

        public Builder(NorravioPath path, DownstreamObjectType objectType,
                long version, boolean deleted, String srcMachineName) {
            Preconditions.checkNotNull(path);
            Preconditions.checkNotNull(srcMachineName);
            this.path_ = path;
            this.objectType_ = objectType;
            this.version_ = version;
            this.deleted_ = deleted;
            this.srcMachineName_ = srcMachineName;
        }

        public Builder size(long size) {
            this.size_ = size;
            return this;
        }

        public Builder sha256HashBase64(String sha256HashBase64) {
            this.sha256HashBase64_ = sha256HashBase64;
            return this;
        }

        public Builder compressible(boolean compressible) {
            this.compressible_ = compressible;
            return this;
        }

        public Builder exAttribute(NorravioRequest.ExAttribute exAttr) {
            this.exAttr_ = exAttr;
            return this;
        }

        public Builder auxInfo(NorravioRequestHelper.AuxInfoBean auxInfo) {
            this.auxInfo_ = auxInfo;
            return this;
        }

        public DownstreamObjectCommand build() {
            // The event ID is fixed at 0 for locally built commands.
            return new DownstreamObjectCommand(0, path_, objectType_, version_,
                    size_, sha256HashBase64_, deleted_, compressible_,
                    srcMachineName_, exAttr_, auxInfo_);
        }
    }
}
