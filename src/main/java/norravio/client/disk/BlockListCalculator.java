/*
 * Base for splitting one file into blocks and naming them. A subclass's calculate fills the block
 * list, marks it calculated and then calls computeBlockListName. Until then the getters throw
 * IllegalStateException. The list name is the SHA-256 of all block names in order, paired with the
 * total size, and getCalculator picks fixed 4 MiB blocks.
 */
package norravio.client.disk;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import norravio.client.helper.HashAlgorithms;

/**
 * Each object can only be used to process ONE file just as its specific constructing parameter.<br>
 */
@NotThreadSafe
public abstract class BlockListCalculator {

    public static final int SHA256_HASH_SIZE = 32;

    /**
     * Read chunk size; subclasses also cap each read at the bytes left in the current block.
     */
    protected static final int FILE_READ_BUFFER_SIZE = 4 * 1024;

    public static final int FIXED_BLOCK_SIZE = 4 * 1024 * 1024;

    protected boolean isCalculated_;
    protected File file_;

    public static BlockListCalculator getCalculator(File file) {
        return new FixedSizeBlockListCalculator(file, FIXED_BLOCK_SIZE);
    }

    protected final List<BlockName> blockLists_ = new ArrayList<BlockName>();
    protected final MessageDigest sha256_;

    protected BlockListName blockListName_;

    public BlockListCalculator(File file) {
        this.file_ = file;
        this.sha256_ = HashAlgorithms.getSHA256Digest();
    }

    /**
     * Two blocks of 4194304 and 100 bytes feed 80 bytes of names into the digest and give a list
     * size of 4194404; with no blocks the name is a zero-filled 32-byte hash with size 0.
     */
    protected void computeBlockListName() {
        Preconditions.checkState(isCalculated_);
        // The digest object is shared with calculate, so it is reset before hashing the names.
        sha256_.reset();
        if (blockLists_.size() > 0) {
            long totalLength = 0;
            for (BlockName block : blockLists_) {
                sha256_.update(block.getNameBytes());
                totalLength += block.getSize();
            }
            blockListName_ = new BlockListName(sha256_.digest(), totalLength);
        } else {
            blockListName_ = new BlockListName(new byte[SHA256_HASH_SIZE], 0L);
        }
    }

    public boolean isCalculated() {
        return isCalculated_;
    }

    public List<BlockName> getBlockLists() {
        Preconditions.checkState(isCalculated_, "The block list hasn't been computed");
        return blockLists_;
    }

    public BlockListName getBlockListName() {
        Preconditions.checkState(isCalculated_, "The block list hasn't been computed");
        return blockListName_;
    }

    /**
     * Builds one URL-safe Base64 block name per line, each ended by CRLF, or returns null when the
     * file produced no blocks.
     */
    public String getBlockListEntity() {
        Preconditions.checkState(isCalculated_, "The block list hasn't been computed");
        String entity = null;
        if (blockLists_.size() > 0) {
            StringBuilder sb = new StringBuilder(256);
            for (BlockName block : blockLists_) {
                sb.append(block.getNameURLSafeBase64()).append("\r\n");
            }
            entity = sb.toString();
        }
        return entity;
    }

    public abstract void calculate() throws IOException;

}
