/*
 * Draws a line chart of a 60-slot history ring buffer. onMeasure places a plot area of 70% of the
 * width and 60% of the height at the centre of the view and derives the grid spacing. onDraw then
 * paints six vertical and four horizontal grid lines with their labels, the axes and the title,
 * and finally 59 segments joining consecutive samples from oldest to newest. Nothing in this class
 * writes history, unitHeight or lineColor, so they take effect only when set from outside before a
 * redraw.
 */
package com.smart.smartbms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class drawView extends View {
    public int viewWidth;
    public int viewHeight;
    public int bufferHead;
    public int historyIndex;
    public int[] scaleMarks = new int[]{5, 10, 15, 20};
    public int chartHeight;
    public int graphWidth;
    public float originY;
    public int lineColor;
    public float originX;
    public float unitHeight;
    public float baseY;
    public float stepUnused;
    public float stepUnusedB;
    public float curX;
    public float[] history = new float[60];
    public int nextIndex;
    public float xStep;
    public float pointY1;
    public float pointY2;
    public float spareF;
    public int labelValue;
    public float gridSpacingX;
    public float labelY;
    public float gridSpacingY;
    public int loopIndex;
    public int graphBottom;
    public String label = "Current_OUT ";
    public float currentValue;
    public float maxValue;
    public float scaleMax;
    public int scanIndex;

    public drawView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        this.historyIndex = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint drawPaint = new Paint();
        drawPaint.setStyle(Paint.Style.FILL);
        int tmpColorA = -1118482;
        int tmpColorB = -13421773;
        int tmpColorC = -16777216;

        drawPaint.setStrokeWidth(3.0f);
        drawPaint.setColor(tmpColorA);
        drawPaint.setTextSize(35.0f);
        this.labelValue = 0;
        loopIndex = 0;
        while (loopIndex < 6) {
            // Vertical lines sit at one to six multiples of gridSpacingX, so the last one lies at
            // the right end of the plot. For a spacing of 100 they fall at offsets 100 to 600.
            // labelY is reused here as an x offset.
            this.labelY = (((float) loopIndex) * this.gridSpacingX) + this.gridSpacingX;
            canvas.drawLine(this.labelY + this.originX, this.originY - ((float) this.chartHeight), this.labelY + this.originX, this.originY, drawPaint);
            loopIndex++;
        }
        drawPaint.setColor(tmpColorB);
        loopIndex = 0;
        while (loopIndex < 6) {
            this.labelY = (((float) loopIndex) * this.gridSpacingX) + this.gridSpacingX;
            // The labels read 10 to 60, each placed 35 px left of its grid line and 55 px below
            // the axis.
            labelValue += 10;
            canvas.drawText(String.valueOf(labelValue), (this.originX + this.labelY) - 35.0f, this.originY + 55.0f, drawPaint);
            loopIndex++;
        }
        drawPaint.setColor(tmpColorA);
        loopIndex = 0;
        while (loopIndex < 4) {
            // Horizontal lines sit one to four gridSpacingY steps above the origin, so the top one
            // reaches the plot's full height.
            this.labelY = (((float) loopIndex) * this.gridSpacingY) + this.gridSpacingY;
            canvas.drawLine(this.originX, this.originY - this.labelY, this.originX + ((float) this.graphWidth), this.originY - this.labelY, drawPaint);
            loopIndex++;
        }
        drawPaint.setColor(tmpColorC);
        drawPaint.setTextAlign(Paint.Align.RIGHT);
        loopIndex = 0;
        while (loopIndex < 4) {
            this.labelY = (((float) loopIndex) * this.gridSpacingY) + this.gridSpacingY;
            // scaleMarks holds exactly four values, one per horizontal grid line, so its length must
            // match that loop.
            canvas.drawText(String.valueOf(this.scaleMarks[loopIndex]), this.originX - 15.0f, (this.originY - this.labelY) + 28.0f, drawPaint);
            loopIndex++;
        }
        drawPaint.setTextAlign(Paint.Align.LEFT);
        drawPaint.setStrokeWidth(6.0f);
        drawPaint.setColor(tmpColorC);
        canvas.drawLine(this.originX, this.originY, this.originX + ((float) this.graphWidth), this.originY, drawPaint);
        canvas.drawLine(this.originX, this.originY, this.originX, this.originY - ((float) this.chartHeight), drawPaint);
        drawPaint.setTextSize(50.0f);
        canvas.drawText(this.label, this.originX, (this.originY - ((float) this.chartHeight)) - 20.0f, drawPaint);
        drawPaint.setColor(this.lineColor);
        drawPaint.setStrokeWidth(5.0f);
        // Plotting starts 3 px right of and 2 px above the origin, inside the 6 px axis strokes.
        this.curX = this.originX + 3.0f;
        this.baseY = this.originY - 2.0f;
        // The oldest sample sits right after historyIndex, so drawing from there shows samples in
        // time order, wrapping at 59.
        this.bufferHead = historyIndex + 1;
        if (this.bufferHead > 59) {
            this.bufferHead = 0;
        }
        // Dividing by 59.3 rather than 59 makes the 59 segments span a little less than
        // graphWidth. For 600 px each step is about 10.12 px, so the line ends near 597 px.
        this.xStep = ((float) this.graphWidth) / 59.3f;
        loopIndex = 0;
        while (loopIndex < 59) {
            this.nextIndex = this.bufferHead + 1;
            if (this.nextIndex > 59) {
                this.nextIndex = 0;
            }
            // A sample is scaled by unitHeight and subtracted from baseY, so larger values plot
            // higher and a value of 0 lands on baseY.
            this.pointY1 = this.baseY - (this.history[this.bufferHead] * this.unitHeight);
            this.pointY2 = this.baseY - (this.history[this.nextIndex] * this.unitHeight);

            // A segment is skipped only when both of its ends lie within 3 px of the baseline, so
            // runs of near-zero samples leave that part of the chart empty.
            if ( (this.baseY -3) > this.pointY1 || (this.baseY -3)  > this.pointY2) {
                canvas.drawLine(this.curX, this.pointY1, this.curX + this.xStep, this.pointY2, drawPaint);
            }
            this.curX += this.xStep;
            if (this.bufferHead < 59) {
                this.bufferHead++;
            } else {
                this.bufferHead = 0;
            }
            loopIndex++;
        }

    }

    @Override
    public void onMeasure(int viewWidthSpec, int viewHeightSpec) {
        super.onMeasure(viewWidthSpec, viewHeightSpec);
        this.viewWidth = MeasureSpec.getSize(viewWidthSpec);
        this.viewHeight = MeasureSpec.getSize(viewHeightSpec);
        // A 1000×500 view gives chartHeight 300, graphWidth 700, originX 150 and originY
        // 100+300=400, which is the bottom edge of the plot.
        this.chartHeight = (int) (((float) this.viewHeight) * 0.6f);
        this.graphBottom = this.chartHeight - 1;
        this.graphWidth = (int) (((float) this.viewWidth) * 0.7f);
        float h = this.chartHeight;
        this.originX = (float) ((this.viewWidth - this.graphWidth) / 2);
        this.originY = (float) ((this.viewHeight - this.chartHeight) / 2);
        this.originY += h;
        // Integer division cuts the spacing short: 700/6 gives 116, so six steps reach 696 px
        // rather than 700, and 300/4 gives 75.
        this.gridSpacingX = this.graphWidth / 6;
        this.gridSpacingY = this.chartHeight / 4;
        setMeasuredDimension(this.viewWidth, this.viewHeight);
    }
}
