/*
 * Names one block by the SHA-256 of its bytes and its length.
 */
package norravio.client.disk;

public final class BlockName extends AbstractBlockName {
    public BlockName(byte[] sha256Hash, long size) {
        super(sha256Hash, size);
    }
}
