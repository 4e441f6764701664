/*
 * Creates, copies and deletes rdiff signature files kept under the signature root directory.
 * buildRdiffSignature picks a block size from the file length and writes the signature into a
 * fresh, randomly named file obtained from createSigPath. It returns that file's path together
 * with the long the builder returns as CRC32. copySignature duplicates an existing signature into
 * a new slot, and both delete their partial output on failure. Signature locations mirror the
 * sandbox id in base 36 plus the path's components, and deleteSigDirectory removes the tree mapped
 * from a path.
 */
package norravio.client.helper;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.LogUtil;
import norravio.client.common.NorravioPath;

import org.apache.log4j.Logger;

import rdiff.RdiffSignatureBuilder;

public final class RdiffHelper {
	private static final Logger logger_ = Logger.getLogger(RdiffHelper.class);
	
	/**
	 * Rdiff signature file cache related
	 */
	public static final class RdiffSigInfo {
		private String sigFileAbsolutePath_;
		private long sigFileCRC32_;
		
		/**
		 * init gives an instance that isValid rejects, with CRC -1 and no path; both fields must
		 * be set for an instance to count as valid.
		 */
		public static RdiffSigInfo init() {
			RdiffSigInfo o = new RdiffSigInfo();
			o.sigFileCRC32_ = -1;
			return o;
		}
		
		private RdiffSigInfo() {
			
		}
		
		public boolean isValid() {
			return (sigFileCRC32_ != -1 && 
					sigFileAbsolutePath_ != null);
		}
		
		public RdiffSigInfo(String sigFileAbsolutePath, long sigFileCRC32) {
			sigFileAbsolutePath_ = sigFileAbsolutePath;
			sigFileCRC32_ = sigFileCRC32;
		}
		
		public String getSigFileAbsolutePath() {
			return sigFileAbsolutePath_;
		}
		
		public void setSigFileAbsolutePath(String value) {
			sigFileAbsolutePath_ = value;
		}
		
		public long getSigFileCRC32() {
			return sigFileCRC32_;
		}
		
		public void setSigFileCRC32(long sigFileCRC32) {
			sigFileCRC32_ = sigFileCRC32;
		}
	}
	
	/**
	 * Block sizes used by rdiff. The smallest block size is chosen for which
	 * the file fits in MAX_BLOCK_NUM blocks, stepping by BLOCK_SIZE_STRIDE
	 * and capped at MAX_BLOCK_SIZE.
	 */
	public static final int MIN_BLOCK_SIZE = 512;
	public static final int MAX_BLOCK_SIZE = 2 * 1024;
	public static final int BLOCK_SIZE_STRIDE = 256;
	public static final int MAX_BLOCK_NUM = 16 * 1024;
	
	/**
	 * Tries 512, 768 and so on up to 2048, returning the first size whose 16384 blocks cover the
	 * file. A 10 MiB file (10,485,760 bytes) exceeds 512*16384 = 8,388,608 but fits 768*16384 =
	 * 12,582,912, so it gets 768. Anything above 33,554,432 bytes gets 2048 with more than
	 * MAX_BLOCK_NUM blocks.
	 */
	private static int chooseBlockSize(long fileSize) {
		for (int i = MIN_BLOCK_SIZE; i <= MAX_BLOCK_SIZE; i += BLOCK_SIZE_STRIDE) {
			if ((i * MAX_BLOCK_NUM) >= fileSize) {
				return i;
			}
		}
		return MAX_BLOCK_SIZE;
	}
	
	public static RdiffSigInfo buildRdiffSignature(File file, NorravioPath path) 
			throws IllegalArgumentException, IOException {
		boolean bSucceed = false;
		// The slot and its directories are created before the size check, so the finally block
		// deletes the slot on any failure. That includes a missing or empty source, whose length
		// reads as 0.
		File sigFile = createSigPath(path);
		try {
			long size = file.length();
			if (size <= 0) {
				throw new IOException("The file does not exist or it is empty");
			}
			
			int blockSize = chooseBlockSize(size);
			RdiffSignatureBuilder rb = new RdiffSignatureBuilder(blockSize, 
					16, RdiffSignatureBuilder.StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD5);
			long crc32 = rb.build(file, sigFile);
			RdiffSigInfo info = new RdiffSigInfo(sigFile.getAbsolutePath(), crc32);
			bSucceed = true;
			return info;
		} finally {
			if (!bSucceed) {
				deleteSignatureQuietly(sigFile);
			}
		}
	}
	
	/**
	 * Copies a signature cache file to certain {@link NorravioPath}
	 * @param sigAbsolutePath
	 * @param path
	 * @throws IOException
	 */
	public static String copySignature(String sigAbsolutePath, NorravioPath path) 
			throws IOException {
		File sigFile = new File(sigAbsolutePath);
		// With assertions enabled, the source must be an absolute path inside the signature root.
		assert(sigFile.isAbsolute());
		assert(sigAbsolutePath.startsWith(DirectoryUtils.NORRAVIO_SIG_DIR.getAbsolutePath()));
		File newFile = createSigPath(path);
		
		// If the copy fails, the new slot is deleted and the exception propagates to the caller.
		boolean bSucceed = false;
		try {
			Files.copy(sigFile, newFile);
			bSucceed = true;
		} finally {
			if (!bSucceed)
				deleteSignatureQuietly(newFile);
		}
		
		return newFile.getAbsolutePath();
	}
	
	public static void deleteSignatureQuietly(String sigAbsolutePath) {
		IOUtils.deleteFileQuietly(sigAbsolutePath);
	}
	
	public static void deleteSignatureQuietly(File sigFile) {
		IOUtils.deleteFileQuietly(sigFile);
	}
	
	/**
	 * 将NutstorePath转换为对应的签名路径
	 * @param path 在对应的上下文中的NutstorePath
	 * @return
	 */
	private static String norravioPathToSigPath(NorravioPath path) {
		// sig路径为：sig根目录/<36进制的沙箱id>/<路径中的各级组件>
		StringBuilder sb = new StringBuilder();
		// For sandbox id 100 and components 'docs' and 'a.txt', this gives <sig
		// root>/2s/docs/a.txt, since 100 in base 36 is '2s'.
		sb.append(DirectoryUtils.NORRAVIO_SIG_DIR.getAbsolutePath());
		sb.append(File.separator);
		sb.append(Long.toString(path.getSandbox().getId(), 36));
		for (String component : path.splitNorravioPath()) {
			sb.append(File.separator);
			sb.append(component);
		}
		return sb.toString();
	}
	
	private static File createSigPath(NorravioPath path) throws IOException {
		String pathStr = norravioPathToSigPath(path);
		// The directory is the mapped path with its last component dropped. Each signature gets a
		// random file name inside it, so several signatures can coexist.
		int index = pathStr.lastIndexOf(File.separator);
		Preconditions.checkState(index != -1, "path is %s", pathStr);
		File directory = new File(pathStr.substring(0, index));
		
		// Try to delete the existing signature file if its parent directory
		// path is existing but has been overwrite by a file in one unpredictable
		// situation
		File parent = directory;
		// Walks up from the target directory until it reaches an existing directory or the
		// signature root. The first regular file found blocking that chain is deleted, so mkdirs
		// below can succeed.
		while (!parent.equals(DirectoryUtils.NORRAVIO_SIG_DIR) && !parent.isDirectory()) {
			if (parent.isFile()) {
				if (logger_.isTraceEnabled()) {
					logger_.trace("The directory path " + parent + 
							" is conflict with  the signature path. We delete the old signature file directly");
				}
				parent.delete();
				break;
			}
			parent = parent.getParentFile();
		}
		
		// An existing directory is reused; a failed mkdirs becomes an IOException.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Can not create signature directory " + directory);
		}
		return new File(directory, IOUtils.createRandomFileName());
	}
	
	/**
	 * 删除对应的签名文件目录。必须注意的是，按nutstore path规范
	 * ，一般只能给文件指定签名文件目录，而不用也不应该为目录指定签名
	 * 文件目录。因此，一般来说，也只需要删除和nutstore
	 * 文件对应的sig目录。
	 */
	public static void deleteSigDirectory(NorravioPath path) {
		// Errors are only logged at info level and not rethrown, so callers cannot tell whether
		// the tree was removed.
		String absolutePath = norravioPathToSigPath(path);
		try {
			File directory = new File(absolutePath);
			if (directory.isDirectory()) {
				Files.deleteRecursively(directory);
			}
		} catch (IOException e) {
			if (logger_.isInfoEnabled()) {
				logger_.info(LogUtil.throwableToString("Can't delete sig directories " + absolutePath + " because of ", e));
			}
		}
	}
}
