/*
 * Builds scene scripts for tests without a real scene file. The constructor writes the header up
 * to the layer count, the chained writers append big-endian values and strings, and write saves
 * the bytes as dragri.txt in a folder. Callers must append fields in the exact order the scene
 * reader expects, because nothing here checks the layout.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes a dragri.txt as Scene.load reads it: big-endian shorts and ints, byte and short strings. */
class SceneFile {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);

    /** The plain 0,3 header of a 320x200 scene, up to the layer count */
    SceneFile(int videos, String[] images, String[] sounds, int duration) throws IOException {
        // Each image name follows the count as a one-byte-length string.
        u16(3).u16(videos).u16(images.length);
        for (String name : images) {
            str(name);
        }
        u16(sounds.length);
        for (String name : sounds) {
            str(name);
        }
        // The 320x200 size matches the applet bounds that AppletHost sets.
        u16(320).u16(200).u16(duration);
    }

    SceneFile u16(int value) throws IOException {
        out.writeShort(value);
        return this;
    }

    SceneFile i32(int value) throws IOException {
        out.writeInt(value);
        return this;
    }

    SceneFile b(int... values) throws IOException {
        for (int value : values) {
            // writeByte keeps the low 8 bits, so values such as 255 are written as one byte.
            out.writeByte(value);
        }
        return this;
    }

    SceneFile str(String s) throws IOException {
        // The length fits in one byte, so strings longer than 255 characters get a wrong length.
        // writeBytes drops each char's high byte.
        out.writeByte(s.length());
        out.writeBytes(s);
        return this;
    }

    SceneFile text(String s) throws IOException {
        // Same as str but with a two-byte length, for longer texts such as scripts and commands.
        out.writeShort(s.length());
        out.writeBytes(s);
        return this;
    }

    /** A layer of the given type with one range */
    SceneFile layer(int type, int x, int y, int width, int height, int from, int to) throws IOException {
        // The u16(1) before the range is the range count.
        return b(type).u16(x).u16(y).u16(width).u16(height).u16(1).i32(from).i32(to);
    }

    SceneFile step(int type, int from, int to, int delay) throws IOException {
        return b(type).i32(from).i32(to).i32(delay);
    }

    File write(File dir) throws IOException {
        // Creates the folder if needed and returns it for chaining. The stream is not closed if
        // the write throws.
        dir.mkdirs();
        FileOutputStream file = new FileOutputStream(new File(dir, "dragri.txt"));
        file.write(bytes.toByteArray());
        file.close();
        return dir;
    }
}
