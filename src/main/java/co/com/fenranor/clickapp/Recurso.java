/*
 * Holds a resource's fields. Only likes, liked and favorited can change, because a row edits them
 * when the user acts; the descriptive fields, seen and reproducciones stay as loaded. Audio and
 * Video pass every value through this constructor and expose the id under their own getter names,
 * since getId is protected.
 */
package co.com.fenranor.clickapp;

/**
 * A resource from recursos.json, with this user's marks on it. The filename is the JSON field link.
 */
public class Recurso {
    private int id;
    private String titulo;
    private String descripcion;
    private String autor;
    private String filename;
    private int likes;
    private int reproducciones;
    /**
     * seen has no setter, so it changes only when the resource is loaded again; tests reload a
     * topic to check it.
     */
    private boolean seen;
    private boolean liked;
    private boolean favorited;

    public Recurso(int id, String titulo, String descripcion, String autor, String filename, int likes,
                   int reproducciones, boolean seen, boolean liked, boolean favorited) {
        this.id = id;
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.autor = autor;
        this.filename = filename;
        this.likes = likes;
        this.reproducciones = reproducciones;
        this.seen = seen;
        this.liked = liked;
        this.favorited = favorited;
    }

    protected int getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getAutor() {
        return autor;
    }

    public String getFilename() {
        return filename;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getReproducciones() {
        return reproducciones;
    }

    public boolean isSeen() {
        return seen;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }
}
