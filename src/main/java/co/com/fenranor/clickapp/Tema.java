/*
 * Plain holder for one tema: its name, picture id, description, extra text and numeric id, set
 * together in the constructor and each readable and writable through a getter and setter. No value
 * is checked, so nulls and any int are stored as given.
 */
package co.com.fenranor.clickapp;

public class Tema {
    private String tema;
    private int tema_pic_id;
    private String descripcion;
    private String extra;
    private int tema_id;

    public Tema(String tema, int tema_pic_id, String descripcion, String extra, int tema_id){
        this.tema=tema;
        this.tema_pic_id=tema_pic_id;
        this.descripcion=descripcion;
        this.extra=extra;
        this.tema_id=tema_id;
    }

    public String getTema() {
        return tema;
    }

    public void setTema(String tema) {
        this.tema = tema;
    }

    public int getTema_pic_id() {
        return tema_pic_id;
    }

    public void setTema_pic_id(int tema_pic_id) {
        this.tema_pic_id = tema_pic_id;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getTema_id() {
        return tema_id;
    }

    public void setTema_id(int tema_id) {
        this.tema_id = tema_id;
    }
}
