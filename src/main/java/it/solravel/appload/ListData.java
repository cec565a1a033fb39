/*
 * Serializable model for one ListAdapter row: a description, a selection flag, an index, a
 * completion percentage, and error and myapp flags. The accessors for description, selection,
 * index and percentage are synchronized on the instance, so values written from one thread are
 * seen by readers on another, whereas the error and myapp flags are read and written without
 * locking.
 */
package it.solravel.appload;

import java.io.Serializable;

public class ListData implements Serializable{
    private static final long serialVersionUID = 1941505881003224314L;


    private String desc;
    private boolean select;
    private boolean errore;
    private int indice;
    private int percentuale;
    private boolean myapp;

    /**
     * New items start with the error flag cleared.
     */
    public ListData (String desc,boolean select,int indice,int percentuale,boolean myapp){
        this.desc=desc;
        this.select=select;
        this.indice=indice;
        this.percentuale=percentuale;
        setErrore(false);
        setMyapp(myapp);
    }

    public boolean isErrore() {
        return errore;
    }

    public void setErrore(boolean errore) {
        this.errore = errore;
    }

    public boolean isMyapp() {
        return myapp;
    }

    public void setMyapp(boolean myapp) {
        this.myapp = myapp;
    }

    public synchronized String getDesc() {
        return desc;
    }

    public synchronized void setDesc(String desc) {
        this.desc = desc;
    }

    public synchronized boolean isSelect() {
        return select;
    }

    public synchronized void setSelect(boolean select) {
        this.select = select;
    }

    public synchronized int getIndice() {
        return indice;
    }

    public synchronized void setIndice(int indice) {
        this.indice = indice;
    }

    public synchronized int getPercentuale() {
        return percentuale;
    }

    public synchronized void setPercentuale(int percentuale) {
        this.percentuale = percentuale;
    }
}
