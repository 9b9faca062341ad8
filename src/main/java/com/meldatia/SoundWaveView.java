/*
 * Draws recent sound amplitudes as a ring of wedges around the centre of the layout. addAmplitude
 * pushes each value to the front of a list capped at 100 entries, so index 0 is the newest, and
 * invalidates the view. Each dispatchDraw pulses the paint alpha and rebuilds one path from the
 * list; after reset the list is empty and nothing is drawn.
 */
package com.meldatia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SoundWaveView extends RelativeLayout {
  private Paint paint = new Paint();
  private Path path = new Path();
  private double cx,cy;
  private float rad, maxRad;
  private int alpha = 190;
  private boolean alphaUp = false;

  private int divs = 100;
  private ArrayList<Integer> lista = new ArrayList<Integer>(divs);

  private final int maxValue = Short.MAX_VALUE;

  public SoundWaveView(Context context,AttributeSet attrs) {
    this(context,attrs,0);
  }

  public SoundWaveView(Context context) {
    this(context,null);
  }

  public SoundWaveView(Context context,AttributeSet attrs,int defStyle) {
    super(context,attrs,defStyle);

    paint.setColor(0xffff0000);
    paint.setStrokeWidth(4f);
    paint.setAntiAlias(true);

    setWillNotDraw(false);

    final Resources res = getResources();
    // rad is the inner ring radius and maxRad the longest length a wedge reaches beyond it.
    rad    = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37.0f, res.getDisplayMetrics());
    maxRad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, res.getDisplayMetrics());
  }

  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    double x,y,rads;
    float r;
    float ang=-90;
    float nang;
    // Each sample takes 3.6 degrees, so 100 samples close the circle; fewer fill only an arc
    // starting at the top (-90).
    double dang=360.0/100;

    int l = lista.size();
    if(l>0) {
      // On each draw that has samples, alpha moves by 2 between 120 and 190, giving a pulse.
      if(!alphaUp) {
        if(alpha>120) alpha-=2;
        else alphaUp=true;
      } else {
        if(alpha<190) alpha+=2;
        else alphaUp=false;
      }
      paint.setAlpha(alpha);
      path.reset();
      cx=(double)getWidth()*0.5;
      cy=(double)getHeight()*0.5;
      for(int i=0;i<l;i++) {
        rads = Math.toRadians(ang);
        x = cx+(Math.cos(rads)*rad);
        y = cy+(Math.sin(rads)*rad);
        path.moveTo((float)x, (float) y);

        // Sample to outward length: 32767 gives sqrt 1, sin(pi/2)=1, r=maxRad; 8192 gives sqrt
        // 0.5, sin(pi/4)≈0.71, r≈0.71·maxRad.
        r = (float) Math.sin(Math.sqrt(lista.get(i)/(float)Short.MAX_VALUE)*Math.PI*0.5);
        r = r*maxRad;

        rads = Math.toRadians(ang);
        x    = cx+(Math.cos(rads)*(rad+r));
        y    = cy+(Math.sin(rads)*(rad+r));
        path.lineTo((float)x, (float) y);

        ang = (float)(ang+dang);
        nang = ang;
        // The far edge uses the next sample, and the last wedge wraps to index 0 so the ring joins
        // up.
        r = (float) Math.sin(Math.sqrt(i+1<l ? lista.get(i+1)/(float)Short.MAX_VALUE : lista.get(0)/(float)Short.MAX_VALUE)*Math.PI*0.5);
        r = r*maxRad;

        rads = Math.toRadians(nang);
        x = cx+(Math.cos(rads)*(rad+r));
        y = cy+(Math.sin(rads)*(rad+r));
        path.lineTo((float)x, (float) y);

        x = cx+(Math.cos(rads)*rad);
        y = cy+(Math.sin(rads)*rad);
        path.lineTo((float)x, (float) y);
        path.close();
      }
      canvas.drawPath(path,paint);
    } else path.reset();
  }

  public void addAmplitude(int value) {
    if(lista!=null) {
      // Removing index divs once size passes 100 keeps the list at most 100 long.
      lista.add(0,value);
      int l = lista.size();
      if(l>divs) {
        lista.remove(divs);
      }
      invalidate();
    }
  }

  public void reset() {
    lista = new ArrayList<Integer>(divs);
    invalidate();
  }
}
