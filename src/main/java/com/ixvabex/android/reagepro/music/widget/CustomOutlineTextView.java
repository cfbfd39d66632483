/*
 * Draws the view's text again as centred lines, first as a translucent black bold outline and then
 * as a translucent white fill, on top of the normal TextView rendering. Each draw also sets the
 * view's own text colour to transparent, so from then on only the hand-drawn lines stay visible.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomOutlineTextView extends AppCompatTextView {

    public CustomOutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        canvas.drawColor(Color.TRANSPARENT); // 背景を透明にする
        String s = (String) getText();
        int textColor = getCurrentTextColor();
        int textSize =(int) getTextSize();
        setTextColor(Color.TRANSPARENT);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Paint p= new Paint();
        p.setAntiAlias(true);
        p.setTextSize(textSize); // 文字の大きさ
        p.setTextAlign(Paint.Align.CENTER);  // 文字の位置
        p.setStrokeWidth(4); // 縁の幅
        p.setStrokeJoin(Paint.Join.ROUND);  // 縁の角の形
        p.setStrokeCap(Paint.Cap.ROUND); // 縁の文字の形
        p.setColor(Color.BLACK); // 縁の色
        // Applied after setColor because setColor also replaces the alpha; 0xB3 is 179 of 255,
        // about 70% opacity.
        p.setAlpha(0xB3);
        p.setStyle(Paint.Style.STROKE); // 縁取り
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); // 文字の装飾

        // 文字の幅を取得
        Rect bounds = new Rect();
        p.getTextBounds(s, 0, s.length(), bounds);
        int x = width / 2;
        // Centres the first line's baseline vertically: with height 100, ascent -30 and descent 8,
        // y = 50 - (-22/2) = 61. Each further line moves down by descent - ascent (38 here), so
        // multi-line text starts at the centre and grows downward.
        int y = (int) (height / 2 - ((p.descent() + p.ascent()) / 2));

        String[] displayText = s.split("\n");

        for (String text : displayText) {
            canvas.drawText(text, x, y, p);  // 縁を描画
            y += -p.ascent() + p.descent();
        }

        // The fill pass repeats the same layout over the outline, so the white glyphs sit inside
        // the black stroke.
        p.setStrokeWidth(0);
        p.setColor(Color.WHITE); // 文字色
        p.setAlpha(0xB3);
        p.setStyle(Paint.Style.FILL); // 塗りつぶし

        displayText = s.split("\n");
        y = (int) (height / 2 - ((p.descent() + p.ascent()) / 2));
        for (String text : displayText) {
            canvas.drawText(text, x, y, p);  // 文字を描画
            y += -p.ascent() + p.descent();
        }
    }

}
