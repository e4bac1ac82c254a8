/*
 * Draws the moving wallpaper behind the fullscreen player. WallpaperLayer picks the image model
 * and loads it with AsyncImage. A per-frame loop, restarted whenever Wallpaper.cfg changes, writes
 * scale, offset and brightness from BeatFx into a remembered WallState. The image's graphicsLayer
 * and the overlay's drawBehind read these snapshot-state fields inside their lambdas, so each
 * write invalidates only drawing, not composition.
 */
package de.lornerex.melodia.ui.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import kotlin.math.cos
import kotlin.math.sin

/**
 * Zustand der Bewegungen und Effekte eines Wallbildes.
 */
private class WallState {
    /**
     * Pixel offsets applied as translationX/Y; they are recomputed every frame from the shake.
     */
    var tx by mutableFloatStateOf(0f);
    var ty by mutableFloatStateOf(0f);
    var rot by mutableFloatStateOf(0f);
    /**
     * Resting scale; the frame loop adds the bounce on top of the same 1.04.
     */
    var scale by mutableFloatStateOf(1.04f);
    var hue by mutableFloatStateOf(0f);
    /**
     * 1 means no flash, because the overlay's white alpha is (bright - 1) * 0.4.
     */
    var bright by mutableFloatStateOf(1f);
    var blur by mutableFloatStateOf(0f);
    /**
     * Only used until the effect replaces it with cfg.dim / 100.
     */
    var dim by mutableFloatStateOf(0.25f);
    var glitch by mutableFloatStateOf(0f);
    var gOff by mutableFloatStateOf(0f);
    var hueAcc = 0f;    // Farbdriften sammeln
    var beatEnv = 0f;    // Beat-Hüllkurve
    var blurEnv = 0f;
    var kx = 0f;
    var ky = 0f;
    var glitchUntil = 0L;
    var lastBeat = 0;
    var silent = 0f;
    var temp = 0f;
}

/**
 * Wallpaper hinter dem Vollbild-Player: Cover des Titels oder eigenes Bild (Wallpaper.cfg, Füllen
 * oder ganz zeigen), ohne eigenes Wallpaper das Saison-Bild. Im Takt (BeatFx): Bounce, Shake und
 * Aufleuchten, darüber die Abdunklung.
 */
@Composable
fun WallpaperLayer(art: String, fx: BeatFx) {
    if (!Wallpaper.active) return
    val ctx = LocalContext.current
    val cfg = Wallpaper.cfg
    val st = remember { WallState() }
    // The season image is used when cfg.on is false, and the chosen file when the source is "file"
    // and it exists; otherwise the track art is used, with an empty art string becoming a null
    // model.
    val model: Any? = when {
        !cfg.on -> Wallpaper.seasonImage(portrait = true)
        cfg.src == "file" && Wallpaper.hasFile(ctx) -> Wallpaper.file(ctx)
        else -> art.ifEmpty { null }
    }
    LaunchedEffect(cfg) {
        st.dim = cfg.dim / 100f
        // withFrameNanos suspends until the next frame, so the loop body runs once per frame until
        // the effect is cancelled.
        while (true) withFrameNanos {
            // Example: kick 0.5 and bounceStr 80 give 1.04 + 0.04 = 1.08.
            st.scale = 1.04f + (if (cfg.bounce) fx.kick * cfg.bounceStr / 1000f else 0f)
            // The shake radius is kick * shakeStr / 4, split along fx.angle; kick 1, shakeStr 20
            // and angle 0 give tx 5, ty 0.
            val shake = if (cfg.shake) fx.kick * cfg.shakeStr / 4f else 0f
            st.tx = cos(fx.angle) * shake
            st.ty = sin(fx.angle) * shake
            // Example: flash 1 and hilightStr 50 give bright 1.5.
            st.bright = 1f + (if (cfg.hilight) fx.flash * cfg.hilightStr / 100f else 0f)
        }
    }
    // fileVer: ein neu gewähltes Bild unter demselben Dateinamen wird neu geladen
    key(Wallpaper.fileVer) {
        AsyncImage(
            model, null, Wallpaper.imageLoader(ctx),
            Modifier.fillMaxSize().graphicsLayer { translationX = st.tx; translationY = st.ty; scaleX = st.scale; scaleY = st.scale },
            contentScale = if (cfg.fit == "contain") ContentScale.Fit else ContentScale.Crop,
        )
    }
    Box(Modifier.fillMaxSize().drawBehind {
        // coerceIn keeps the alpha valid even if cfg.dim lies outside 0..100.
        drawRect(Color.Black.copy(alpha = st.dim.coerceIn(0f, 1f)))
        // bright 1.5 gives alpha 0.2; any bright of 3.5 or more is clamped to full white.
        drawRect(Color.White.copy(alpha = ((st.bright - 1f) * 0.4f).coerceIn(0f, 1f)))
    })
}
