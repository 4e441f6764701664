/*
 * Names a whole block list by its combined hash and total size.
 */
package norravio.client.disk;

public final class BlockListName extends AbstractBlockName {
    public BlockListName(byte[] sha256Hash, long size) {
        super(sha256Hash, size);
    }
}
