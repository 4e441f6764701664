/*
 * Holds a fixed set of file extensions for archive, audio, video, image and Office Open XML
 * formats and tells whether a path's extension is among them. The set is filled once in the static
 * initializer and only read afterwards by isFileCompressed. Every entry is stored lower case with
 * a leading dot, so the lookup has to lowercase the extension to match.
 */
package norravio.client.disk;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import norravio.client.common.NorravioPath;

/**
 * File extensions that are treated as already compressed.<br>
 */
public final class CompressedFileList {

    /**
     * Written only in the static initializer; isFileCompressed only reads it.
     */
    private static final Set<String> entries = new HashSet<String>();

    static {
        // Adds the three-digit numbered extensions .000 through .098.
        for (int i = 0; i < 99; ++i) {
            entries.add(String.format(".%03d", i));
        }
        entries.add(".264");
        entries.add(".3g2");
        entries.add(".3gp");
        entries.add(".7z");
        entries.add(".7zip");
        entries.add(".777");
        // Adds .a00 through .a98.
        for (int i = 0; i < 99; ++i) {
            entries.add(String.format(".a%02d", i));
        }
        entries.add(".aac");
        entries.add(".ace");
        entries.add(".ai");
        entries.add(".amr");
        entries.add(".ape");
        entries.add(".apk");
        entries.add(".app");
        entries.add(".arj");
        entries.add(".avi");
        entries.add(".bik");
        entries.add(".bkf");
        entries.add(".bz2");
        entries.add(".tbz");
        // Adds .c00 through .c98.
        for (int i = 0; i < 99; ++i) {
            entries.add(String.format(".c%02d", i));
        }
        entries.add(".cab");
        entries.add(".caf");
        entries.add(".cdr");
        entries.add(".chm");
        entries.add(".cso");
        entries.add(".docm");
        entries.add(".docx");
        entries.add(".dotm");
        entries.add(".dotx");
        entries.add(".dvf");
        entries.add(".emz");
        entries.add(".flv");
        entries.add(".gif");
        entries.add(".gz");
        entries.add(".tgz");
        entries.add(".ico");
        entries.add(".icon");
        entries.add(".isz");
        entries.add(".jar");
        entries.add(".jpg");
        entries.add(".jpeg");
        entries.add(".m2ts");
        entries.add(".m4a");
        entries.add(".m4v");
        entries.add(".m4p");
        entries.add(".mdf");
        entries.add(".mkv");
        entries.add(".mov");
        entries.add(".mp3");
        entries.add(".mp4");
        entries.add(".mpc");
        entries.add(".mpg");
        entries.add(".nbh");
        entries.add(".nds");
        entries.add(".png");
        entries.add(".pptx");
        entries.add(".ppsx");
        entries.add(".potx");
        entries.add(".pptm");
        // Adds .r00 through .r98.
        for (int i = 0; i < 99; ++i) {
            entries.add(String.format(".r%02d", i));
        }
        entries.add(".rar");
        entries.add(".swf");
        entries.add(".vod");
        entries.add(".wmv");
        entries.add(".xlsx");
        // Adds .z00 through .z98.
        for (int i = 0; i < 99; ++i) {
            entries.add(String.format(".z%02d", i));
        }
        entries.add(".zip");
        entries.add(".zix");
    }

    /**
     * Forbidding construction.
     */
    private CompressedFileList() {
    }

    /**
     * @param path
     * @return Whether the file type is contained in the list.
     */
    public static boolean isFileCompressed(NorravioPath path) {
        Preconditions.checkNotNull(path);
        // Lowercasing with a fixed English locale makes ".JPG" match ".jpg" whatever the default
        // locale is; since entries keep their dot, only an extension given with its dot can match.
        final String ext = path.getExtension().toLowerCase(Locale.ENGLISH);
        return entries.contains(ext);
    }
}
