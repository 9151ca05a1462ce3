package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Images packed in one resource: an int count, then that many int offsets relative to the end of
 * the table, then the image data.
 */
public final class ImageArchive
{
    private static int[] offsets;

    private static byte[] cache = null;

    private static String archivePath = "/com/widgets/VImages.bfs";

    /**
     * Reads the archive's offset table once and turns each entry into an absolute position.
     */
    private static void loadOffsets()
    {
        // The table is read once and kept; if reading fails, offsets can stay null.
        if (offsets == null)
        {
            try
            {
                DataInputStream is = new DataInputStream(ImageArchive.class.getResourceAsStream(
                            archivePath));

                // how many entries are there?

                int numOffsets = is.readInt();

                offsets = new int[numOffsets];

                // Header size is the 4-byte count plus 4 bytes per entry, so 10 entries give 44.
                int offset = (numOffsets << 2) + 4;

                for (int i = 0; i < numOffsets; i++)
                {
                    // get an offset and convert this to an actual seek address.

                    offsets[i] = is.readInt() + offset;
                }

                is.close();
            }
            catch (java.lang.Exception e)
            {
                System.out.println("BamFS getFileTable error: " + e.toString());
            }
        }
    }

    private static byte[] readEntry(int id)
    {
        loadOffsets();

        DataInputStream is = null;
        byte[] data = new byte[1];

        try
        {
            is = new DataInputStream(ImageArchive.class.getResourceAsStream(
                        archivePath));

            // Entry id runs from offsets[id] up to offsets[id + 1], so id must be below the table
            // length minus one.
            int expectedSize = (offsets[id + 1] - offsets[id]);

            int address = offsets[id];

            data = new byte[expectedSize];

            // skip to the address; what a short skip leaves is read and dropped

            is.readFully(new byte[address - is.skipBytes(address)]);

            // read the whole entry, as one read may return less

            is.readFully(data);

            // close the file

            is.close();
        }
        catch (java.lang.Exception e)
        {
            System.out.println("BamFS getFile error: " + e.toString());
        }

        return data;
    }

    public static Image loadImage(int id)
    {
        loadOffsets();

        // Stays null if the entry cannot be read or decoded.
        Image image = null;

        try
        {
            byte[] data = readEntry(id);
            image = Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
            System.out.println("BamFS createImage error:" + e.toString());
        }

        return image;
    }
}
