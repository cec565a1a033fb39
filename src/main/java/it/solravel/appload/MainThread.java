/*
 * Frame loop thread that, while running is true, locks the surface canvas, updates and renders the
 * panel under the holder's lock, then posts the canvas. It targets 25 frames per second, a 40 ms
 * period, sleeping off any time left. setRunning(false) stops the loop after the current frame.
 */
package it.solravel.appload;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class MainThread extends Thread {

    private static final int MAX_FRAMES_SOSP=5;
    private static final int AGGIORNAMENTI_P_SEC=25;
    private static final int PERIODO=1000 / AGGIORNAMENTI_P_SEC;
    private SurfaceHolder surfaceHolder;
    private TelaDisegno gamePanel;
    /**
     * Volatile so a change made by another thread is seen by the loop on its next check.
     */
    private volatile boolean running;

    public void setRunning(boolean run){
        running=run;
    }

    public MainThread(SurfaceHolder surfaceHolder,TelaDisegno gamePanel){
        super();
        this.surfaceHolder=surfaceHolder;
        this.gamePanel=gamePanel;

    }

    @Override
    public void run(){
        long tiniziofrm;
        long tempoImpiegato;
        int tempoAtteso=PERIODO;
        int numframeRit;

        Canvas canvas;

        while (running){
            canvas=null;
            try{
                canvas=this.surfaceHolder.lockCanvas();
                synchronized (surfaceHolder){
                    tiniziofrm=System.currentTimeMillis();
                    numframeRit=0;
                    this.gamePanel.update();
                    this.gamePanel.render(canvas);
                    tempoImpiegato=System.currentTimeMillis()-tiniziofrm;
                    tempoAtteso=(int)(PERIODO-tempoImpiegato);
                    if (tempoAtteso>0){
                         try{Thread.sleep(tempoAtteso);
                    } catch (InterruptedException e){}
                    }
                    // When a frame overran, extra updates without rendering catch up one period
                    // each, at most 5: a 130 ms frame leaves -90, and three updates bring it to
                    // +30.
                    while (tempoAtteso<0 && numframeRit<MAX_FRAMES_SOSP){
                        this.gamePanel.update();
                        tempoAtteso+=PERIODO;
                        numframeRit++;
                    }

                }
            }finally{
                    // The canvas is posted even if update or render throws, so the surface is not
                    // left locked.
                    if (canvas!=null){
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

}
