/*
 * Describes one change to a file or directory: event ID, path, type, version, size, hash, deletion
 * flag, compression flag, source machine, plus optional extended and auxiliary attributes. A
 * command is made either from a Jackson-filled Bean, which converts raw path bytes and a type
 * string, or from the Builder, which always sets event ID 0. The comparison methods decide whether
 * a local file already matches the command. A match is either on the command's own hash and size,
 * or on the original file's hash and size recorded in the extended attributes.
 */
package norravio.client.context;

import com.google.common.base.Preconditions;

import norravio.client.DAO.NorravioObject;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.connection.NorravioRequest;
import norravio.client.helper.NorravioRequestHelper;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 表示针对文件/目录进行操作的下行指令
 * 
 */
public class DownstreamObjectCommand extends DownstreamCommand {
    /**
     * 事件ID，确保事件由旧到新顺序的关键
     */
    protected long                            id_;

    /**
     * 执行指令时操作的对象是文件还是目录
     */
    protected DownstreamObjectType            objectType_;

    /**
     * 对象的版本号，对象每更新一次，版本号增加1
     */
    protected long                            version_;

    /**
     * 操作对象的字节大小，目录固定为0
     */
    protected long                            size_;

    /**
     * 操作对象的sha256哈希值(经过base64编码)，目录固定为null
     */
    protected String                          hash_;

    /**
     * 是否应当删除该文件或目录
     */
    protected boolean                         deleted_;

    /**
     * 下行指令对应的文件是否可以进行传输压缩
     */
    protected boolean                         compressible_;

    /**
     * 指令的源机器名称
     */
    protected String                          srcMachineName_;

    /**
     * 扩展属性对象，可能为null。
     */
    protected NorravioRequest.ExAttribute     exAttr_;
    
    /**
     * 其他属性信息
     */
    protected NorravioRequestHelper.AuxInfoBean auxInfo_;

    /**
     * 文件属性bean对象，用于Jackson Mapper的类型隐式转换
     */
    public static class Bean {
        /**
         * These fields are public so the mapper can fill them directly. The constructor that takes
         * a Bean converts path and objectType and copies the rest unchanged.
         */
        public long                           id;
        /**
         * Raw path bytes, turned into a NorravioPath for the given sandbox by
         * getNorravioPathFromBytes.
         */
        public byte[]                         path;
        /**
         * Must be exactly "file" or "directory". A null value makes the Bean constructor fail with
         * NullPointerException.
         */
        public String                         objectType;
        public long                           version;
        public long                           size;
        public String                         hash;
        public boolean                        deleted;
        public boolean                        compressible;
        public String                         srcMachineName;
        public NorravioRequest.ExAttribute    exAttr;
        public NorravioRequestHelper.AuxInfoBean    auxInfo;

        public static NorravioPath getNorravioPathFromBytes(NSSandbox sandbox, byte[] bytes) {
            return NorravioPath.fromNorravioPath(sandbox, bytes);
        }

        /**
         * Comparison is exact and case-sensitive: "File" or "dir" throws IllegalArgumentException,
         * and the command is never created.
         */
        public static DownstreamObjectType getObjectTypeFromStr(String type) {
            if (type.equals("file")) {
                return DownstreamObjectType.FILE;
            } else if (type.equals("directory")) {
                return DownstreamObjectType.DIRECTORY;
            } else {
                throw new IllegalArgumentException("unknown object type: "
                        + type);
            }
        }
    }

    /**
     * 实例化下行指令
     * 
     * @param sandbox
     *            指令对应的SandboxID
     * @param beanObj
     *            指令数据BEAN对象，用于初始化成员变量
     */
    public DownstreamObjectCommand(NSSandbox sandbox, Bean beanObj) {
        // The Bean's id becomes the value returned by getEventId. Every other field except path
        // and objectType is passed through as is.
        this(beanObj.id,
                Bean.getNorravioPathFromBytes(sandbox, beanObj.path),
                Bean.getObjectTypeFromStr(beanObj.objectType),
                beanObj.version,
                beanObj.size,
                beanObj.hash,
                beanObj.deleted,
                beanObj.compressible,
                beanObj.srcMachineName,
                beanObj.exAttr,
                beanObj.auxInfo);
    }
    
    /**
     * Full constructor shared by the Bean constructor and Builder.build. It stores values without
     * checks, so a null hash or machine name surfaces only in the methods that read them.
     */
    DownstreamObjectCommand(long eventId,
            NorravioPath nsPath,
            DownstreamObjectType objectType,
            long version,
            long size,
            String sha256HashBase64,
            boolean deleted,
            boolean compressible,
            String srcMachineName,
            NorravioRequest.ExAttribute exAttr,
            NorravioRequestHelper.AuxInfoBean auxInfo) {
        super(nsPath);
        id_ = eventId;
        objectType_ = objectType;
        version_ = version;
        size_ = size;
        hash_ = sha256HashBase64;
        deleted_ = deleted;
        compressible_ = compressible;
        srcMachineName_ = srcMachineName;
        exAttr_ = exAttr;
        auxInfo_ = auxInfo;
    }

    /**
     * 获得指令Event ID
     * 
     * @return 指令Event ID
     */
    public long getEventId() {
        return id_;
    }

    /**
     * 获得操作对象的类型，文件还是目录
     * 
     * @return 操作对象的类型
     */
    public DownstreamObjectType getObjectType() {
        return objectType_;
    }

    /**
     * 获得操作对象的版本号
     * 
     * @return 对象版本号
     */
    public long getVersion() {
        return version_;
    }

    /**
     * 获得操作对象的字节大小
     * 
     * @return 对象字节大小
     */
    public long getSize() {
        return size_;
    }

    /**
     * 获得操作对象的哈希值
     * 
     * @return 操作对象的哈希值
     */
    public String getHash() {
        return hash_;
    }

    /**
     * 获得操作对象的哈希值
     * 
     * @return 操作对象的哈希值
     */
    @JsonIgnore
    public String getSHA256HashBase64() {
        // Returns the same value as getHash. @JsonIgnore keeps Jackson from also writing it out as
        // a second property.
        return hash_;
    }

    /**
     * 获得下行指令对应的源机器名
     * 
     * @return 源机器名
     * @pre 指令对应的源机器名存在
     */
    public String getSrcMachineName() {
        // Throws IllegalStateException when no source machine name was set, which a Bean-made
        // command can have. The Builder rejects null up front.
        Preconditions.checkState(srcMachineName_ != null);
        return srcMachineName_;
    }

    /**
     * 判断操作对象是否是已经删除
     * 
     * @return 如果对象已经删除, 返回true，否则返回false
     */
    public boolean isDeleted() {
        return deleted_;
    }

    /**
     * 获取指令对应的文件是否可以压缩
     * 
     * @return 如果指令对应的文件可以压缩, 返回true，否则返回false
     */
    public boolean isCompressible() {
        return compressible_;
    }

    /**
     * 获得操作文件的其他信息
     * 
     * @return 文件额外信息，有可能为null
     */
    public NorravioRequestHelper.AuxInfoBean getAuxInfo() {
        return auxInfo_;
    }
    
    /**
     * 获取文件下行指令对应的扩展属性
     * 
     * @return 扩展属性对象
     */
    public NorravioRequest.ExAttribute getExAttr() {
        return exAttr_;
    }

    /**
     * 判断给定的NutstoreObject对象是否和当前下行指令对应的是同一个文件
     * 
     * @param object
     *            本地的文件对象
     * @return 和当前指令对应的是同一文件，返回true
     * @pre 指令对应操作的对象的类型为文件
     * @pre 给定的对象不为目录
     * @pre 给定的对象对应的文件的哈希值已经计算完成
     */
    public boolean isSameFile(NorravioObject object) {
        // These checks run before any comparison. A directory command or a local directory throws
        // IllegalArgumentException, and a missing local hash throws NullPointerException.
        Preconditions.checkArgument(getObjectType() == DownstreamObjectType.FILE, "The downstream command is not file");
        Preconditions.checkArgument(!object.isDir(), "The local object is not file");
        Preconditions.checkNotNull(object.getSHA256HashBase64(), "Hash value is null");

        // A deletion never counts as a match, even when hash and size agree.
        if (isDeleted())
            return false;

        // The file matches if it equals either the command's current content or the original file
        // recorded in the extended attributes.
        return (isIdenticalFile(object) || isSameFileAsExAttr(object));
    }

    /**
     * 判断给定的NutstoreObject对象是否和当前下行指令操作的是同一个文件
     * 
     * @param object
     *            要进行判断的文件对象
     * @return 如果和当前指令对应的是同一文件，返回true
     * @pre 指令对应操作的对象的类型为文件
     * @pre 给定的对象不为目录
     * @pre 给定的对象对应的文件的哈希值已经计算完成
     */
    public boolean isIdenticalFile(NorravioObject object) {
        Preconditions.checkArgument(getObjectType() == DownstreamObjectType.FILE, "The downstream command is not file");
        Preconditions.checkArgument(!object.isDir(), "The local object is not file");
        Preconditions.checkNotNull(object.getSHA256HashBase64(), "Hash value is null");

        // Delegates to the hash-and-size form once the object is known to be a hashed file.
        return isIdenticalFile(object.getSHA256HashBase64(), object.getSize());
    }

    /**
     * 判断给定的哈希值和文件大小值是否和当前下行指令操作的对象一致
     * 
     * @param sha256hashBase64
     *            对象的哈希值
     * @param size
     *            对象的字节大小
     * @return 哈希值和文件大小值均相同返回true
     * @pre 指令对应操作的对象的类型为文件
     */
    public boolean isIdenticalFile(String sha256hashBase64, long size) {
        // Both hash and size must agree; for example, the same hash with sizes 100 and 101 gives
        // false. The command's hash is the receiver of equals, so a command with no hash throws
        // NullPointerException here.
        return (getSHA256HashBase64().equals(sha256hashBase64) &&
                getSize() == size);
    }

    /**
     * 判断给定的本地文件对象是否和当前下行指令操作的对象原始文件一致
     * 
     * @param object
     *            本地的文件对象
     * @return 哈希值和文件大小值均相同返回true
     * @pre 指令对应操作的对象的类型为文件
     */
    public boolean isSameFileAsExAttr(NorravioObject object) {
        Preconditions.checkArgument(getObjectType() == DownstreamObjectType.FILE, "The downstream command is not file");
        Preconditions.checkArgument(!object.isDir(), "The local object is not file");
        Preconditions.checkNotNull(object.getSHA256HashBase64(), "Hash value is null");

        return isSameFileAsExAttr(object.getSHA256HashBase64(), object.getSize());
    }

    public boolean isSameFileAsExAttr(String sha256hashBase64, long size) {
        NorravioRequest.ExAttribute exAttr = getExAttr();
        // With no extended attributes, or with no original object recorded in them, there is
        // nothing to compare and the result is false.
        if (exAttr == null || !exAttr.isOrigObjectSet())
            return false;

        // Compares against the original file's hash and size stored in the extended attributes,
        // not against the command's own values.
        boolean origFileSame = (exAttr.getOrigSha256HashBase64().equals(sha256hashBase64) && size == exAttr.getOrigSize());
        if (origFileSame)
            return true;

        return false;
    }

    @Override
    public String toString() {
        // auxInfo_ is not included in this text.
        return "DownstreamObjectCommand [id_=" + id_ + ", nsPath_="
                + getNorravioPath() + ", objectType_=" + objectType_
                + ", version_=" + version_ + ", size_=" + size_ + ", hash_="
                + hash_ + ", deleted_=" + deleted_ + ", compressible_="
                + compressible_ + ", srcMachineName_=" + srcMachineName_
                + ", exAttr_=" + exAttr_ + "]";
    }

    /**
     * 下行指令生成类，用法如下
     * 
     * <pre>
     * DownstreamObjectCommand cmd = new DownstreamObjectCommand.Builder(
     *       nspath, DownstreamObjectType.FILE, version, deleted, srcMachineName)
     *       .size(size)
     *       .sha256HashBase64(sha256HashBase64)
     *       .compressible(compressible)
     *       .exAttribute(exAttr)
     *       .auxInfo(auxInfo)
     *       .build();
     * </pre>
     * 
     * 
     */
    public static final class Builder {
        /**
         * Required values are final and set by the constructor. Optional ones default to size 0,
         * no hash, not compressible, and no extended or auxiliary attributes until their setters
         * are called.
         */
        private final NorravioPath         path_;
        private final DownstreamObjectType objectType_;
        private final long                 version_;
        private final boolean              deleted_;
        private final String               srcMachineName_;

        /**
         * 操作对象的字节大小，目录固定为0
         */
        private long                         size_                 = 0;

        /**
         * 操作对象的sha256哈希值(经过base64编码)，目录固定为null
         */
        private String                        sha256HashBase64_     = null;

        /**
         * 下行指令对应的文件是否可以进行传输压缩
         */
        private boolean                       compressible_         = false;

        /**
         * 文件属性和源文件属性是否相同。如果相同，该属性为null，如果不同，
         * 有两种情况，如果为相同文ID，且本地文件对应的原始文件为null值，
         * 那么该属性值也为null，且源文件信息存在于本地DB原始文件信息中
         * 否则，该字段值记录原始文件的属性信息
         */
        private NorravioRequest.ExAttribute   exAttr_               = null;

        /**
         * 下行指令对应的文件是否其他额外信息
         */
        private NorravioRequestHelper.AuxInfoBean             auxInfo_        = null;

        /**
         * 实例化下行指令
         * 
         * @param path
         *            指令对应的名称空间路径
         * @param objectType
         *            指令对应的操作对象类型：文件或目录
         * @param version
         *            操作对象的版本号
         * @param deleted
         *            操作对象是否已经删除
         * @param srcMachineName
         *            下行指令对应的源机器名
         */
        public Builder(NorravioPath path, DownstreamObjectType objectType,
                long version, boolean deleted, String srcMachineName) {
            // A null path or source machine name throws NullPointerException here, before any
            // field is set.
            Preconditions.checkNotNull(path);
            Preconditions.checkNotNull(srcMachineName);
            this.path_ = path;
            this.objectType_ = objectType;
            this.version_ = version;
            this.deleted_ = deleted;
            this.srcMachineName_ = srcMachineName;
        }

        /**
         * 设置操作文件内容的字节大小
         * 
         * @param size
         *            字节大小
         * @return Builder对象
         */
        public Builder size(long size) {
            // Each setter overwrites the previous value and returns the same Builder, so calls
            // chain and the last call wins.
            this.size_ = size;
            return this;
        }

        /**
         * 设置操作文件内容的哈希值(base64编码)
         * 
         * @param sha256HashBase64
         *            哈希值(base64编码)
         * @return Builder对象
         */
        public Builder sha256HashBase64(String sha256HashBase64) {
            this.sha256HashBase64_ = sha256HashBase64;
            return this;
        }

        /**
         * 设置操作文件内容是否可以进行传输压缩
         * 
         * @param compressible
         *            是否可以进行传输压缩
         * @return Builder对象
         */
        public Builder compressible(boolean compressible) {
            this.compressible_ = compressible;
            return this;
        }

        /**
         * 设置操作文件的扩展属性对象
         * 
         * @return Builder对象
         */
        public Builder exAttribute(NorravioRequest.ExAttribute exAttribute) {
            this.exAttr_ = exAttribute;
            return this;
        }

        /**
         * 设置操作文件的其他属性
         * 
         * @param auxInfo
         *            文件的其他属性
         * @return Builder对象
         */
        public Builder auxInfo(NorravioRequestHelper.AuxInfoBean auxInfo) {
            this.auxInfo_ = auxInfo;
            return this;
        }

        /**
         * 初始化下行指令
         * 
         * @return 初始化成功的下行指令对象
         */
        public DownstreamObjectCommand build() {
            // Event ID is always 0 here, unlike Bean-made commands, which take the Bean's id.
            // build may be called more than once; each call yields a new command with the same
            // values.
            return new DownstreamObjectCommand(
                    0,
                    path_,
                    objectType_,
                    version_,
                    size_,
                    sha256HashBase64_,
                    deleted_,
                    compressible_,
                    srcMachineName_,
                    exAttr_,
                    auxInfo_);
        }
    }
}
