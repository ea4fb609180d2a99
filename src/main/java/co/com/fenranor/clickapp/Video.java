/*
 * A Recurso that is a video; it adds pic_id and exposes the shared id as getVideo_id.
 */
package co.com.fenranor.clickapp;

public class Video extends Recurso {
    /**
     * Set only by the constructor; it has no setter.
     */
    private int pic_id;

    public Video(int video_id, String titulo, String descripcion, String autor, String filename, int pic_id,
                 int likes, int reproducciones, boolean seen, boolean liked, boolean favorited) {
        super(video_id, titulo, descripcion, autor, filename, likes, reproducciones, seen, liked, favorited);
        this.pic_id = pic_id;
    }

    public int getVideo_id() {
        return getId();
    }

    public int getPic_id() {
        return pic_id;
    }
}
