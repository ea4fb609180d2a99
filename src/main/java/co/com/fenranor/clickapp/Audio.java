/*
 * A Recurso that is an audio; it adds no state of its own and exposes the shared id as
 * getAudio_id.
 */
package co.com.fenranor.clickapp;

public class Audio extends Recurso {

    public Audio(int audio_id, String titulo, String descripcion, String autor, String filename, int likes,
                 int reproducciones, boolean seen, boolean liked, boolean favorited) {
        super(audio_id, titulo, descripcion, autor, filename, likes, reproducciones, seen, liked, favorited);
    }

    public int getAudio_id() {
        return getId();
    }
}
