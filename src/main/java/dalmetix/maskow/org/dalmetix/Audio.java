/*
 * Holds one sound entry: its phrase text, audio path, drawable resource id, character name, and
 * the new and adult-only flags, plus two more string fields that only their setters fill.
 * Instances are Serializable, and both equality and hashing rest on the audio path alone.
 */
package dalmetix.maskow.org.dalmetix;

import java.io.Serializable;

public class Audio implements Serializable {

    private String texto;
    private String pathAudio;
    /**
     * Drawable resource id that MainActivity resolves from an image name; it is 0 when no drawable
     * had that name.
     */
    private int numeroImagem;
    private String personagem;
    /**
     * Both flags stay false when the no-argument constructor is used and no setter runs.
     */
    private boolean isNovo = false;
    private boolean isAdultOnly = false;

    /**
     * Neither constructor assigns these two fields, so they stay null until setImagemBD or
     * setPathAudioBD is called.
     */
    private String imagemBD;
    private String pathAudioBD;

    public Audio() {
    }


    public Audio(String texto, String pathAudio, int numeroImagem, String personagem, boolean isNovo, boolean isAdultOnly) {
        this.texto = texto;
        this.pathAudio = pathAudio;
        this.numeroImagem = numeroImagem;
        this.personagem = personagem;
        this.isNovo = isNovo;
        this.isAdultOnly = isAdultOnly;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public String getPathAudio() {
        return pathAudio;
    }

    public void setPathAudio(String pathAudio) {
        this.pathAudio = pathAudio;
    }

    public int getNumeroImagem() {
        return numeroImagem;
    }

    public void setNumeroImagem(int numeroImagem) {
        this.numeroImagem = numeroImagem;
    }

    public String getPersonagem() {
        return personagem;
    }

    public void setPersonagem(String personagem) {
        this.personagem = personagem;
    }

    public boolean isNovo() {
        return isNovo;
    }

    public void setNovo(boolean novo) {
        isNovo = novo;
    }

    public boolean isAdultOnly() {
        return isAdultOnly;
    }

    public void setAdultOnly(boolean adultOnly) {
        isAdultOnly = adultOnly;
    }

    public String getImagemBD() {
        return imagemBD;
    }

    public void setImagemBD(String imagemBD) {
        this.imagemBD = imagemBD;
    }

    public String getPathAudioBD() {
        return pathAudioBD;
    }

    public void setPathAudioBD(String pathAudioBD) {
        this.pathAudioBD = pathAudioBD;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Audio audio = (Audio) o;
        // Only pathAudio is compared, so two entries with the same path but different text or
        // image are equal, and hash-based collections hold just one of them.
        return pathAudio.equals(audio.pathAudio);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: both use pathAudio and nothing else.
        return pathAudio.hashCode();
    }
}
