package com.dorvovex.securething.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import java.util.Map;
import java.util.WeakHashMap;

public class BlurView {

    private static final float DEFAULT_BLUR_RADIUS = 25f;
    private static final float DEFAULT_BLUR_SCALE = 0.1f;
    // Below Android 12, the blurred copy that stands in each view's place, for removeBlur
    private static final Map<View, ImageView> blurredCopies = new WeakHashMap<>();

    /**
     * Apply blur effect to a view using the best available method
     */
    public static void applyBlur(View targetView) {
        if (targetView == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ (API 31+) - Use RenderEffect
            applyModernBlur(targetView);
        } else {
            // Older Android versions - Use RenderScript
            applyRenderScriptBlur(targetView.getContext(), targetView);
        }
    }

    /**
     * Apply blur using RenderEffect (Android 12+)
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private static void applyModernBlur(View targetView) {
        RenderNode renderNode = new RenderNode("blurNode");
        renderNode.setPosition(0, 0, targetView.getWidth(), targetView.getHeight());

        RenderEffect blurEffect = RenderEffect.createBlurEffect(
                DEFAULT_BLUR_RADIUS, DEFAULT_BLUR_RADIUS, Shader.TileMode.CLAMP);
        renderNode.setRenderEffect(blurEffect);

        // Apply the blur effect to the view
        targetView.setRenderEffect(blurEffect);
    }

    /**
     * Apply blur using RenderScript (before Android 12)
     */
    private static void applyRenderScriptBlur(Context context, View targetView) {
        try {
            // Create bitmap of the view
            Bitmap bitmap = Bitmap.createBitmap(
                    (int) (targetView.getWidth() * DEFAULT_BLUR_SCALE),
                    (int) (targetView.getHeight() * DEFAULT_BLUR_SCALE),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            canvas.scale(DEFAULT_BLUR_SCALE, DEFAULT_BLUR_SCALE);
            targetView.draw(canvas);

            // Initialize RenderScript
            RenderScript rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(rs, bitmap);
            Allocation output = Allocation.createTyped(rs, input.getType());

            // Apply blur effect
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(DEFAULT_BLUR_RADIUS);
            script.setInput(input);
            script.forEach(output);

            // Copy the result to bitmap
            output.copyTo(bitmap);

            // Create an ImageView to show the blurred image
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Replace the target view with the blurred image (simplified approach)
            ViewGroup parent = (ViewGroup) targetView.getParent();
            int index = parent.indexOfChild(targetView);
            parent.removeView(targetView);
            parent.addView(imageView, index, targetView.getLayoutParams());
            blurredCopies.put(targetView, imageView);

            // Clean up
            script.destroy();
            rs.destroy();

        } catch (Exception e) {
            e.printStackTrace();
            // Fallback: simple alpha reduction
            applyFallbackBlur(targetView);
        }
    }

    /**
     * Fallback blur - just reduce alpha for unsupported devices
     */
    private static void applyFallbackBlur(View targetView) {
        targetView.setAlpha(0.8f);
    }

    /**
     * Remove blur effect from a view
     */
    public static void removeBlur(View targetView) {
        if (targetView == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            targetView.setRenderEffect(null);
        } else {
            targetView.setAlpha(1.0f);
            // Put the view back in place of its blurred copy
            ImageView copy = blurredCopies.remove(targetView);
            if (copy != null && copy.getParent() != null) {
                ViewGroup parent = (ViewGroup) copy.getParent();
                int index = parent.indexOfChild(copy);
                parent.removeView(copy);
                parent.addView(targetView, index, copy.getLayoutParams());
            }
        }
    }

    /**
     * Show a blurred copy of a view's content in an image view
     */
    public static void applyBlurToBackground(Context context, View backgroundView, ImageView backgroundImageView) {
        if (backgroundView == null || backgroundImageView == null) return;

        // Get current background as bitmap
        Bitmap backgroundBitmap = getViewBitmap(backgroundView);
        if (backgroundBitmap == null) return;

        // Apply based on Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RenderEffect blurEffect = RenderEffect.createBlurEffect(
                    DEFAULT_BLUR_RADIUS, DEFAULT_BLUR_RADIUS, Shader.TileMode.CLAMP);
            backgroundImageView.setImageBitmap(backgroundBitmap);
            backgroundImageView.setRenderEffect(blurEffect);
        } else {
            // Use RenderScript for older versions
            try {
                RenderScript rs = RenderScript.create(context);
                Allocation input = Allocation.createFromBitmap(rs, backgroundBitmap);
                Allocation output = Allocation.createTyped(rs, input.getType());

                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                script.setRadius(DEFAULT_BLUR_RADIUS);
                script.setInput(input);
                script.forEach(output);
                output.copyTo(backgroundBitmap);

                backgroundImageView.setImageBitmap(backgroundBitmap);

                script.destroy();
                rs.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Helper method to convert view to bitmap
     */
    private static Bitmap getViewBitmap(View view) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
