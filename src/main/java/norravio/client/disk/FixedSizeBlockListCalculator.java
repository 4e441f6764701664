/*
 * Streams a file through SHA-256 in fixed-size blocks, recording a BlockName for each full block
 * and one for any trailing partial block, then names the whole list.
 */
package norravio.client.disk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import norravio.client.common.IOUtils;

public final class FixedSizeBlockListCalculator extends BlockListCalculator {

    private final int blockSize_;

    public FixedSizeBlockListCalculator(File file, int blockSize) {
        super(file);
        blockSize_ = blockSize;
    }

    @Override
    public void calculate() throws IOException {
        sha256_.reset();

        byte[] buffer = new byte[FILE_READ_BUFFER_SIZE];
        byte[] hash;
        int bytesInBlock = 0;
        BlockName block;

        FileInputStream is = null;
        try {
            is = new FileInputStream(file_);
            int n;
            // Capping each read at the bytes left in the block means no read crosses a block
            // boundary, so each digest covers exactly one block; the loop ends only when read
            // returns -1.
            while ((n = is.read(buffer, 0, Math.min(buffer.length, blockSize_ - bytesInBlock))) >= 0) {
                bytesInBlock += n;
                assert (bytesInBlock <= blockSize_);

                if (n > 0) {
                    sha256_.update(buffer, 0, n);
                }
                if (bytesInBlock == blockSize_) {
                    // digest() also resets the hash, so the next block starts fresh.
                    hash = sha256_.digest();
                    block = new BlockName(hash, blockSize_);
                    blockLists_.add(block);
                    bytesInBlock = 0;
                }
            }
            // Trailing partial block: a 10 MiB file gives two 4194304-byte blocks and then a
            // 2097152-byte one here, while a file of exact multiple size adds nothing.
            if (bytesInBlock > 0) {
                hash = sha256_.digest();
                block = new BlockName(hash, bytesInBlock);
                blockLists_.add(block);
                bytesInBlock = 0;
            }
            // Set before computeBlockListName because that method checks it; an IOException thrown
            // on the first call leaves it false.
            isCalculated_ = true;
            computeBlockListName();
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
