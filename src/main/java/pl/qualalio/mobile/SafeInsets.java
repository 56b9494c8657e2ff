package pl.qualalio.mobile;

import android.graphics.Insets;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

/** Keeps a window's content clear of the system bars and the display cutout. */
final class SafeInsets {
    /**
     * The window draws behind the bars, and the view is padded by their insets, so its own
     * background fills the screen while its children stay readable.
     */
    static void apply(Window window, View view) {
        window.setDecorFitsSystemWindows(false);
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        view.requestApplyInsets();
    }
}
