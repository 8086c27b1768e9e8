/*
 * Draws an 894x1101 picture of the four garden slots onto an offscreen bitmap and keeps rectangles
 * that map touch points back to slot labels. generateFromData is the entry point: it loads the
 * sticker and number images, starts a fresh canvas through createNewBitmap, draws each slot's
 * sticker, number, vegetable name and photo, then records the hit regions S1 to S4. After that,
 * findRegion answers touch lookups, saveCurrentBitmap writes the picture as PNG, and
 * getCurrentBitmap hands out the live bitmap. All drawing helpers share one current canvas, so
 * they only work once createNewBitmap has run.
 */
package com.valrinia.android.potagerconnecte.veritable.Classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPSlotData2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetable2;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class LingotSelectorGenerator
{
    /**
     * Values accepted by drawText for the alignment argument; any other value falls back to left
     * (normal) alignment.
     */
    public static final int ALIGN_LEFT      = 0;
    public static final int ALIGN_CENTER    = 1;
    public static final int ALIGN_RIGHT     = 2;

    /**
     * Used to open raw image resources and to fetch each vegetable's picture.
     */
    private Context             context             = null;
    private double              bitmapWidth         = 0;
    private double              bitmapHeight        = 0;
    /**
     * Owned by this object: it is recycled whenever a new one is created or recycleCurrentBitmap
     * is called.
     */
    private Bitmap              currentBitmap       = null;
    private Canvas              currentCanvas       = null;
    private float               currentWidth        = 0;
    private float               currentHeight       = 0;

    private Paint               currentPaint        = null;
    private RectF               currentOval         = null;

    /**
     * Circle centre and radius read by the shorter drawBitmapOnCircle... and rectForBitmapOnCircle
     * overloads.
     */
    private float               currentRadius       = 0;
    private float               currentCenterX      = 0;
    private float               currentCenterY      = 0;

    /**
     * Maps each slot's rectangle to its label; cleared and refilled on every generateFromData
     * call.
     */
    private Hashtable<RectF,String> regions         = new Hashtable<RectF,String>();


    /**
     * Returns the live bitmap, not a copy, so a caller must stop using it once
     * recycleCurrentBitmap or another generateFromData call recycles it; it is null before the
     * first render.
     */
    public Bitmap getCurrentBitmap()
    {
        return(this.currentBitmap);
    }

    public void recycleCurrentBitmap()
    {
        if(this.currentBitmap!=null)
        {
            this.currentBitmap.recycle();
            this.currentBitmap   = null;
        }
    }

    /**
     * Recycles any previous bitmap before allocating the new one, so a bitmap handed out earlier
     * becomes unusable from this point.
     */
    private void createNewBitmap(int width, int height)
    {
        if(this.currentBitmap!=null)
        {
            this.currentBitmap.recycle();
        }

        // Create new bitmap
        this.currentBitmap   = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        this.currentCanvas   = new Canvas(this.currentBitmap);
        this.currentWidth    = width;
        this.currentHeight   = height;
        // Centre in float: for 894x1101 this gives (447, 550.5).
        this.currentCenterX  = this.currentWidth/2;
        this.currentCenterY  = this.currentHeight/2;

        // Load background
        Bitmap background = loadBitmapFormRawResource(R.raw.raw_potager);
        this.currentPaint   = new Paint();
        this.currentPaint.setStyle(Paint.Style.STROKE);
        this.currentPaint.setStrokeWidth(20);
        // The background is centred on the canvas, then recycled at once because its pixels are
        // already copied onto the canvas.
        drawCenteredBitmap(background, this.currentCanvas, this.currentCenterX, this.currentCenterY);
        background.recycle();
    }

    /**
     * Chooses the arc style for a lit or unlit period between two angles in degrees.
     */
    private void drawEtat(boolean etat,int minAng,int maxAng)
    {
        if(etat==true)
        {
            // Allumage

            drawAllumage(minAng,maxAng);
        }
        else
        {
            // Extinction

            drawExtinction(minAng,maxAng);
        }
    }

    private void drawExtinction(int dAng,int eAng)
    {
        // A black arc 20 pixels wide fully covers a yellow arc 18 pixels wide drawn over the same
        // angles.
        drawArc(dAng,eAng, Color.BLACK,20);
    }

    private void drawAllumage(int dAng,int eAng)
    {
        drawArc(dAng,eAng, Color.YELLOW,18);
    }

    public LingotSelectorGenerator(Context ctx)
    {
        this.context    = ctx;
    }

    //------------------------------------------------------------------------
    // Rendu
    //------------------------------------------------------------------------

    public void generateFromData(VPGarden2 garden)
    {
        // Sticker and number images are loaded per call and recycled at the end of the method.
        Bitmap[]  numberBMPs  = new Bitmap[4];
        Bitmap    stickerOnBMP= loadBitmapFormRawResource(R.raw.raw_sticker_on);
        Bitmap    stickerOff  = loadBitmapFormRawResource(R.raw.raw_sticker_off);

        numberBMPs[0] = loadBitmapFormRawResource(R.raw.raw_number_1);
        numberBMPs[1] = loadBitmapFormRawResource(R.raw.raw_number_2);
        numberBMPs[2] = loadBitmapFormRawResource(R.raw.raw_number_3);
        numberBMPs[3] = loadBitmapFormRawResource(R.raw.raw_number_4);


        this.regions.clear();
        createNewBitmap(894,1101);

        // Layout per slot: stickers start at x 60, 237, 498 and 675; numbers are centred 81 pixels
        // to the right (the middle of a 162-pixel-wide sticker column) and 88 pixels above; name
        // and photo boxes sit 9 pixels in from the sticker's left edge.
        Point[] stickerPositions = new Point[4];
        stickerPositions[0] = new Point(60,438);
        stickerPositions[1] = new Point(237,438);
        stickerPositions[2] = new Point(498,438);
        stickerPositions[3] = new Point(675,438);
        Point[] numberPositions = new Point[4];
        numberPositions[0] = new Point(141,350);
        numberPositions[1] = new Point(318,350);
        numberPositions[2] = new Point(579,350);
        numberPositions[3] = new Point(756,350);
        Point[] namePositions = new Point[4];
        namePositions[0] = new Point(69,591);
        namePositions[1] = new Point(246,591);
        namePositions[2] = new Point(507,591);
        namePositions[3] = new Point(684,591);
        Point[] photoPositions = new Point[4];
        photoPositions[0] = new Point(69,447);
        photoPositions[1] = new Point(246,447);
        photoPositions[2] = new Point(507,447);
        photoPositions[3] = new Point(684,447);

        ArrayList<VPSlotData2>  slotDatas = garden.getSlots();
        // Slots are drawn only when the garden reports exactly four; otherwise only the background
        // is drawn, but the regions are still recorded.
        if(slotDatas!=null)
            if(slotDatas.size()==4)
            {
                for(int n=0;n<4;++n)
                {
                    VPSlotData2 slotData = slotDatas.get(n);

                    Point       stickerPos = stickerPositions[n];
                    Point       numberPos  = numberPositions[n];
                    Point       namePos    = namePositions[n];
                    Point       photoPos   = photoPositions[n];

                    // Statut 2 : emplacement actif
                    if(slotData.getStatus()==VPSlotData2.SLOT_STATUS_IN_USE)
                    {
                        drawBitmap(stickerOnBMP,stickerPos.x,stickerPos.y);
                    }
                    else
                    {
                        drawBitmap(stickerOff,stickerPos.x,stickerPos.y);
                    }

                    // numberBMPs[n] assumes slot order matches the printed numbers 1 to 4.
                    drawCenteredBitmap(numberBMPs[n],numberPos.x,numberPos.y);

                    // Photo & Name
                    VPVegetable2    vegetable = DataManager2.getInstance().getVegetableById(slotData.getVegetableID());
                    // A slot whose vegetable ID has no match keeps its sticker and number but gets
                    // no name or photo.
                    if(vegetable!=null)
                    {
                        // The name box is 144x153 pixels from y 591; the photo box above it is
                        // 144x123 from y 447.
                        RectF   nameRect = new RectF(namePos.x,namePos.y,(float)namePos.x+144,(float)namePos.y+153);

                        drawText(vegetable.getName(),nameRect,ALIGN_CENTER);

                        Bitmap bitmap_pict = vegetable.getBitmap(this.context);
                        if(bitmap_pict!=null)
                        {
                            RectF   photoRect = new RectF(photoPos.x,photoPos.y,(float)photoPos.x+144,(float)photoPos.y+123);

                            drawBitmapInRegion(bitmap_pict,photoRect);
                        }
                    }
                }

            }


        // Define regions
        this.regions.put(new RectF(60,438,222,744),"S1");
        // The four rectangles are each 162x306 pixels and do not overlap, so at most one can
        // contain any point.
        this.regions.put(new RectF(237,438,399,744),"S2");
        this.regions.put(new RectF(498,438,660,744),"S3");
        this.regions.put(new RectF(675,438,837,744),"S4");

        stickerOnBMP.recycle();
        stickerOff.recycle();

        numberBMPs[0].recycle();
        numberBMPs[1].recycle();
        numberBMPs[2].recycle();
        numberBMPs[3].recycle();
    }

    /**
     * Returns the label of the slot rectangle containing the point, or null if none does.
     * RectF.contains includes the left and top edges but excludes the right and bottom, so (222,
     * 500) falls outside S1 and before S2.
     */
    public String findRegion(float xpos, float ypos)
    {
        for (Map.Entry<RectF,String> entry : this.regions.entrySet())
        {
            RectF rectF=entry.getKey();
            String title=entry.getValue();
            if (rectF.contains(xpos,ypos))
            {
                return(title);
            }
        }

        return(null);
    }

    /**
     * Returns false on any exception, including when no bitmap has been rendered yet. The quality
     * value 85 is ignored because PNG is lossless.
     */
    public boolean saveCurrentBitmap(String path)
    {
        try (FileOutputStream fos = new FileOutputStream(new File(path)))
        {
            this.currentBitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
        }
        catch (Exception e)
        {
            return(false);
        }

        return(true);
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------
    // Private
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------

    private Bitmap loadBitmapFormRawResource(int resourceId)
    {
        // BitmapFactory leaves the stream open, so it is closed here once decoded.
        InputStream inputStream = this.context.getResources().openRawResource(resourceId);
        try
        {
            return(BitmapFactory.decodeStream(inputStream));
        }
        finally
        {
            try { inputStream.close(); } catch (IOException e) {}
        }
    }

    /**
     * Sweep is eAng minus dAng in degrees, clockwise from the 3 o'clock direction: dAng 90 and
     * eAng 180 give a 90-degree arc along the bounds held in currentOval.
     */
    private void drawArc(int dAng, int eAng, int color, int penWidth)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(penWidth);

        this.currentCanvas.drawArc(this.currentOval, dAng, eAng - dAng, false, paint);
    }

    private void drawCenteredBitmap(Bitmap bitmap,float centerX,float centerY)
    {
        this.drawCenteredBitmap(bitmap,this.currentCanvas,centerX,centerY);
    }

    /**
     * Offsets by half the bitmap's size: a 100x60 bitmap centred at (141, 350) has its top-left
     * corner at (91, 320).
     */
    private void drawCenteredBitmap(Bitmap bitmap,Canvas canvas,float centerX, float centerY)
    {
        Paint p = new Paint();
        canvas.drawBitmap(bitmap, centerX - bitmap.getWidth()/2.0f, centerY - bitmap.getHeight()/2.0f, p);
    }

    private void drawBitmap(Bitmap bitmap,float x, float y)
    {
        Paint p = new Paint();
        this.currentCanvas.drawBitmap(bitmap, x, y, p);
    }

    private void drawBitmapOnCircle(Bitmap bitmap, Canvas canvas, double origX, double origY, double radius, double angle)
    {
        Paint p = new Paint();
        // Converts degrees to radians. Screen y grows downward, so positive angles move clockwise.
        // The final pixel position is truncated to int.
        angle = (angle * Math.PI) / 180.0;
        double x = origX + Math.cos(angle) * radius;
        double y = origY + Math.sin(angle) * radius;
        canvas.drawBitmap(bitmap, (int) (x - bitmap.getWidth() / 2.0), (int) (y - bitmap.getHeight() / 2.0), p);
    }

    /**
     * Returns the point on the circle at the given angle, which is where a bitmap's centre goes.
     */
    private PointF pointForBitmapOnCircle(Bitmap bitmap,double origX, double origY, double radius, double angle)
    {
        // Update à partir de drawBitmapOnCircle
        angle = (angle * Math.PI) / 180.0;
        double x = origX + Math.cos(angle) * radius;
        double y = origY + Math.sin(angle) * radius;
        return(new PointF((float)x,(float)y));
    }

    /**
     * Top-left corner is the circle point minus half the bitmap size. Centre (447, 550.5), radius
     * 100, angle 0 and a 40x40 bitmap give the rectangle (527, 530.5) to (567, 570.5).
     */
    private RectF rectForBitmapOnCircle(Bitmap bitmap,double origX, double origY, double radius, double angle)
    {
        // Update à partir de drawBitmapOnCircle
        angle = (angle * Math.PI) / 180.0;
        double x = origX + Math.cos(angle) * radius;
        double y = origY + Math.sin(angle) * radius;
        x = x - (bitmap.getWidth() / 2.0);
        y = y - (bitmap.getHeight() / 2.0);
        return(new RectF((float)x,(float)y,(float)x+bitmap.getWidth(),(float)y+bitmap.getHeight()));
    }
    private RectF rectForBitmapOnCircle(Bitmap bitmap,double angle)
    {
        return(this.rectForBitmapOnCircle(bitmap, this.currentCenterX,  this.currentCenterY, this.currentRadius, angle));
    }

    private RectF rectForCenteredBitmap(Bitmap bitmap,float centerX,float centerY)
    {
        centerX = centerX - (bitmap.getWidth() / 2.0f);
        centerY = centerY - (bitmap.getHeight() / 2.0f);
        return(new RectF(centerX,centerY,centerX+bitmap.getWidth(),centerY+bitmap.getHeight()));
    }

    /**
     * Places the bitmap on the circle, then its text to the right. The text starts deltaX past the
     * bitmap's right edge, and its baseline sits half the text height below the bitmap's middle,
     * plus deltaY, so the text looks vertically centred.
     */
    private void drawBitmapOnCircleWithRightLabel(Bitmap bitmap, Canvas canvas, double origX, double origY, double radius, double angle, String text, double deltaX, double deltaY)
    {
        Paint   p = new Paint();
        p.setAntiAlias(true);

        RectF   bitmapPositionRect = rectForBitmapOnCircle(bitmap,origX,origY,radius,angle);

        // Draw bitmap
        canvas.drawBitmap(bitmap, bitmapPositionRect.left, bitmapPositionRect.top, p);

        // Draw Label
        float   labelPositionX  = bitmapPositionRect.left;
        float   labelPositionY  = bitmapPositionRect.top;
        p.setColor(Color.WHITE);
        p.setTextSize(25);
        Rect textSize = new Rect();
        p.getTextBounds(text,0,text.length(),textSize);
        canvas.drawText(text, (float)(labelPositionX + (double)bitmap.getWidth() + deltaX), (float)(labelPositionY + (bitmap.getHeight()/2.0f) + (textSize.height()/2.0f) + deltaY) , p);
    }

    private void drawBitmapOnCircleWithRightLabel(Bitmap bitmap,  double angle, String text, double deltaX, double deltaY)
    {
        this.drawBitmapOnCircleWithRightLabel(bitmap,this.currentCanvas, this.currentCenterX,  this.currentCenterY, this.currentRadius, angle, text, deltaX, deltaY);
    }

    /**
     * Same as the right-label variant, except the text ends deltaX before the bitmap's left edge:
     * its x is the bitmap's left minus the measured text width minus deltaX.
     */
    private void drawBitmapOnCircleWithLeftLabel(Bitmap bitmap, Canvas canvas, double origX, double origY, double radius, double angle, String text, double deltaX, double deltaY)
    {
        Paint   p = new Paint();
        p.setAntiAlias(true);

        RectF   bitmapPositionRect = rectForBitmapOnCircle(bitmap,origX,origY,radius,angle);

        // Draw bitmap
        canvas.drawBitmap(bitmap, bitmapPositionRect.left, bitmapPositionRect.top, p);

        // Draw Label
        float   labelPositionX  = bitmapPositionRect.left;
        float   labelPositionY  = bitmapPositionRect.top;
        p.setColor(Color.WHITE);
        p.setTextSize(25);
        Rect textSize = new Rect();
        p.getTextBounds(text,0,text.length(),textSize);
        canvas.drawText(text, (float)(labelPositionX - ((double)textSize.width()) - deltaX), (float)(labelPositionY + (bitmap.getHeight()/2.0f) + (textSize.height()/2.0f) + deltaY) , p);
    }

    private void drawBitmapOnCircleWithLeftLabel(Bitmap bitmap,  double angle, String text, double deltaX, double deltaY)
    {
        this.drawBitmapOnCircleWithLeftLabel(bitmap,this.currentCanvas, this.currentCenterX,  this.currentCenterY, this.currentRadius, angle, text, deltaX, deltaY);
    }

    private void drawCenterText(Canvas canvas, String text,float originX, float originY)
    {
        Paint   p = new Paint();
        p.setAntiAlias(true);

        p.setColor(Color.WHITE);
        p.setTextSize(25);
        Rect textSize = new Rect();
        p.getTextBounds(text,0,text.length(),textSize);
        // drawText takes a baseline: x is shifted left by half the measured width, and the
        // baseline is half the text height above originY.
        canvas.drawText(text, originX - (textSize.width()/2.0f), originY - (textSize.height()/2.0f) , p);
    }

    /**
     * Draws white bold 30-pixel text, wrapped at the region's width and aligned within it. Nothing
     * limits the wrapped lines to the region's height.
     */
    private void drawText(String text,RectF region,int alignment)
    {
        TextPaint p = new TextPaint();
        p.setAntiAlias(true);
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);

        p.setTextSize(30);
        p.setTypeface(Typeface.DEFAULT_BOLD);

        Layout.Alignment alignmentCode  = Layout.Alignment.ALIGN_NORMAL;
        switch(alignment)
        {
            case ALIGN_LEFT:
                alignmentCode = Layout.Alignment.ALIGN_NORMAL;
                break;

            case ALIGN_CENTER:
                alignmentCode = Layout.Alignment.ALIGN_CENTER;
                break;

            case ALIGN_RIGHT:
                // ALIGN_OPPOSITE places text on the right for left-to-right text.
                alignmentCode = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }

        StaticLayout staticLayout = new StaticLayout(text,p,(int)region.width(),alignmentCode,1.0f,1.0f,true);

        // save and restore keep the translation from moving later drawing on the shared canvas.
        this.currentCanvas.save();

        // Translate the text and draw it
        this.currentCanvas.translate(region.left, region.top);
        staticLayout.draw(this.currentCanvas);

        this.currentCanvas.restore();
    }

    /**
     * Scales the bitmap to fit inside the box with its aspect ratio kept, then centres it. For a
     * 144x123 box and a 400x200 image, the ratio 2 beats 1.17, so it becomes 144x72 at 25.5 pixels
     * below the box top.
     */
    private void drawBitmapInRegion(Bitmap bitmap,RectF box)
    {
        Bitmap  displayedBitmap;
        float   globalRatio     = box.width()/box.height();
        float   internalWidth   = bitmap.getWidth();
        float   internalHeight  = bitmap.getHeight();
        float   finalWidth;
        float   finalHeight;
        float   internalRatio   = (internalWidth / internalHeight);

        // Whatever the box's orientation, the image is fitted by height when it is relatively
        // narrower than the box and by width otherwise.
        if(box.width()<box.height())
        {
            if(internalRatio<globalRatio)
            {
                finalHeight = box.height();
                finalWidth  = (internalWidth * (finalHeight/internalHeight));
            }
            else
            {
                finalWidth  = box.width();
                finalHeight = (internalHeight * (finalWidth/internalWidth));

            }
        }
        else
        {
            if(internalRatio<globalRatio)
            {
                finalHeight = box.height();
                finalWidth  = (internalWidth * (finalHeight/internalHeight));
            }
            else
            {
                finalWidth  = box.width();
                finalHeight = (internalHeight * (finalWidth/internalWidth));

            }
        }

        displayedBitmap = Bitmap.createScaledBitmap(bitmap, (int)finalWidth,(int)finalHeight, false);

        this.drawBitmap(displayedBitmap,box.left + ((box.width() - finalWidth)/2),box.top + ((box.height() - finalHeight)/2));

        // Only the scaled copy is recycled; the caller's bitmap is left as it was.
        displayedBitmap.recycle();
    }



}
