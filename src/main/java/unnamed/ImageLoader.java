package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * getImage reads the widget archive; loadImage reads the app's own pictures, /img/default/<id>.png.
 */
public final class ImageLoader {
    public static Image getImage(int id) {
        return ImageArchive.loadImage(id);
    }

    public static Image loadImage(int id) throws IOException {
        return Image.createImage("/img/default/" + id + ".png");
    }
}
