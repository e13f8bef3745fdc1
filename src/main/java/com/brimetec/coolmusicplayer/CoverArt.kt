/*
 * Renders a 512-pixel square bitmap whose content depends only on the seed string, the artist, the
 * track features and the style index. draw substitutes synthesized features when none are given,
 * builds a Pal from seed and features, seeds one Random from artist and seed, and hands all three
 * to one of seven style painters before text overlays the title. Every painter reads from that
 * shared Random in a fixed order, so reordering or adding calls changes the picture for every
 * existing seed. Purpose-prefixed hash calls give each layout choice its own value, independent of
 * that Random.
 */
package com.brimetec.coolmusicplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Generates abstract square cover art for a track. Each image is a deterministic function of a
 * seed string, drawn in one of seven styles, coloured from a palette derived from the seed and the
 * track's features, with the title and an optional subtitle burned in.
 */
object CoverArt {

    /**
     * Pixel side of the bitmap; S holds the same value as a Float for drawing arithmetic.
     */
    const val SIZE = 512
    private const val S = 512f

    /**
     * styleFor and draw index this list, so reordering or inserting entries changes which style an
     * existing seed gets.
     */
    val STYLES = listOf("shards", "rings", "stripes", "grid", "horizon", "waveform", "bauhaus")

    /**
     * Colour scheme of three hues, a saturation and a dark/light flag, all fixed by the seed hash
     * except saturation, which follows brightness.
     */
    class Pal(seed: String, f: Features) {
        val h0: Float
        val h1: Float
        val h2: Float
        val sat: Float
        val dark: Boolean

        private val h = CoverArt.hash("palette|$seed")

        init {
            // floorMod keeps the hue in 0..359 even when the hash is negative, e.g. h = -7 gives
            // 353.
            h0 = Math.floorMod(h, 360).toFloat()
            val complement = floatArrayOf(35f, 150f, 120f, 60f)
            // The offsets can push h1 or h2 past 360 or below 0; c wraps them, so 353 + 150 = 503
            // renders as hue 143.
            h1 = h0 + complement[Math.floorMod(h ushr 9, 4)]
            val triad = floatArrayOf(-35f, 210f, 240f, 180f)
            h2 = h0 + triad[Math.floorMod(h ushr 9, 4)]
            // Brightness 0.5 gives saturation 0.58; callers add up to 0.2 more, and c clamps the
            // sum to 1.
            sat = 0.38f + f.brightness * 0.4f
            // Two of the three residues mean dark, so about two thirds of seeds get a dark ground.
            dark = Math.floorMod(h ushr 13, 3) != 0
        }

        /** HSV colour with the hue wrapped into 0..360 and saturation and value clamped to 0..1. */
        fun c(h: Float, s: Float, l: Float, a: Int = 255): Int {
            // The double modulo handles negative hues, turning -30 into 330.
            val hue = ((h % 360f) + 360f) % 360f
            val sat = s.coerceIn(0f, 1f)
            val lig = l.coerceIn(0f, 1f)
            return Color.HSVToColor(a, floatArrayOf(hue, sat, lig))
        }
    }

    // --- helpers ---

    private fun smooth(t: FloatArray, x: Float): Float {
        // Cosine interpolation between neighbouring table entries, with indices wrapped by
        // floorMod; x = 2.5 gives i = 2, f = 0.5, k = 0.5, the midpoint of t[2] and t[3].
        val n = t.size
        val i = kotlin.math.floor(x).toInt()
        val f = x - i
        val a = t[Math.floorMod(i, n)]
        val b = t[Math.floorMod(i + 1, n)]
        val k = (1f - kotlin.math.cos(f * PIf)) / 2f
        return a + (b - a) * k
    }
    /**
     * PI as a Float so the Float trig calls need no conversion.
     */
    private val PIf = kotlin.math.PI.toFloat()

    // --- styles ---

    /** Bands of seeded widths at a seeded angle, with thin lines drawn across them. */
    private fun stripes(canvas: Canvas, p: Pal, h: Random, f: Features, seed: String) {
        val s = S
        // The angle depends on the seed alone, so a seed keeps its angle whatever the features.
        val angleIndex = Math.floorMod(hash("angle|$seed"), 7)
        val angle = floatArrayOf(0f, 20f, 35f, 45f, -25f, -40f, 90f)[angleIndex]
        ground(canvas, p, f)

        canvas.save()
        // Rotates about the centre; the matching restore at the end keeps the rotation out of the
        // text overlay.
        canvas.rotate(angle, s / 2, s / 2)

        // Tempo 110 gives 50 / 14 + 4 = 7.57, rounded to 8 bands; the clamp holds 4..13.
        val count = ((f.tempo - 60) / 14f + 4).roundToInt().coerceIn(4, 13)
        val w = FloatArray(count)
        var total = 0f
        for (i in 0 until count) {
            // Relative widths from 1 to 1 + 2.5 * dynamics, normalised by total when drawn.
            w[i] = 1f + h.nextFloat() * (2.5f * f.dynamics)
            total = total + w[i]
        }
        // The drawn square reaches 0.3 * s past each edge (-153.6 to 665.6), so the bands still
        // cover the corners after rotation.
        val span = 1.6f * s
        val off = -0.3f * s

        val band = Paint(Paint.ANTI_ALIAS_FLAG)
        val bandCol = floatArrayOf(p.h0, p.h1, p.h2)
        var x = off
        for (i in 0 until count) {
            val width = span * w[i] / total
            // Even bands are always drawn; odd ones only above 0.55 energy, otherwise the ground
            // shows through.
            if (i % 2 == 0 || f.energy > 0.55f) {
                val hue = bandCol[i % 3]
                // (i * 37 % 10) scatters the lightness steps: i = 1 gives 7, so 0.7 of the range.
                band.color = p.c(hue, p.sat + 0.1f, 0.45f + (i * 37 % 10 / 10f) * 0.5f * (0.5f + f.energy * 0.5f))
                canvas.drawRect(x, off, x + width, off + span, band)
            }
            x = x + width
        }

        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        linePaint.color = if (p.dark) Color.argb(150, 255, 255, 255) else Color.argb(150, 0, 0, 0)
        // Density 0.4 gives 5 thin lines at random positions across the span.
        val lineCount = (f.density * 12f).roundToInt()
        for (i in 0 until lineCount) {
            val sx = off + h.nextFloat() * span
            canvas.drawRect(sx, off, sx + 2.5f, off + span, linePaint)
        }
        canvas.restore()
    }

    /** Concentric wobbly rings around a seeded focal point. */
    private fun rings(canvas: Canvas, p: Pal, h: Random, f: Features, seed: String) {
        val s = S

        // A separate Random seeded from the seed alone, so the focal point does not depend on the
        // artist.
        val layout = Random(hash("rings|$seed"))
        val cx = s * (0.15f + layout.nextFloat() * 0.7f)
        val cy = s * (0.1f + layout.nextFloat() * 0.5f)
        ground(canvas, p, f)

        // Tempo 110 gives 5 + 5 = 10 rings, clamped to 5..17.
        val count = (5 + (f.tempo - 60) / 10f).roundToInt().coerceIn(5, 17)
        val amp = 3f + f.dynamics * 22f
        val lobes = 3 + h.nextInt(5)
        val phase = h.nextFloat() * 6.28f

        val ring = Paint(Paint.ANTI_ALIAS_FLAG)
        // Outermost first, so each smaller ring is painted over the larger one.
        for (i in count downTo 1) {
            // The outermost ring has radius 1.25 * s, 640 pixels.
            val base = s * 1.25f * i / count
            val hue = if (i % 3 == 0) p.h0 else if (i % 3 == 1) p.h1 else p.h2
            // Rings alternate dark and light; higher energy widens the contrast.
            val l = if (i % 2 == 0) 0.25f + (1f - f.energy) * 0.2f else 0.6f + f.energy * 0.35f
            ring.color = p.c(hue, p.sat + 0.1f, l)
            val path = Path()
            var first = true
            var t = 0f
            // Steps of 0.05 up to 6.3 pass just beyond a full turn before close joins the path.
            while (t <= 6.3f) {
                // The radius wobbles with lobes bumps per turn, and the wobble shrinks with i /
                // count, so inner rings are rounder.
                val rr = (i / count.toFloat()) * (sin(i * 0.7f + (lobes * t + phase)) * amp) + base
                val px = cx + cos(t) * rr
                val py = cy + sin(t) * rr
                if (first) { path.moveTo(px, py); first = false } else path.lineTo(px, py)
                t += 0.05f
            }
            path.close()
            canvas.drawPath(path, ring)
        }
    }

    /** Soft radial lights and translucent triangles over a diagonal gradient, topped with wave lines. */
    private fun shards(canvas: Canvas, p: Pal, h: Random, f: Features) {
        val s = S

        val base = Paint()
        // A full-canvas diagonal gradient from a dark h0 to a lighter h1 replaces the ground call
        // the other styles use.
        base.shader = LinearGradient(0f, 0f, s, s,
            p.c(p.h0, p.sat, 0.16f + f.energy * 0.18f),
            p.c(p.h1, p.sat, 0.42f + f.brightness * 0.33f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, s, s, base)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        // soft radial window lights
        val blobs = maxOf(1, (6 - f.energy * 4).roundToInt())
        for (b in 0 until blobs) {
            val x = h.nextFloat() * s
            val y = h.nextFloat() * s
            val r = s * (0.22f + h.nextFloat() * 0.38f)
            val hue = if (h.nextBoolean()) p.h0 else p.h1
            // The hue is jittered within 20 degrees either side of the chosen base.
            val tint = h.nextFloat() * 40f + hue - 20f
            val col = p.c(tint, p.sat, 0.95f, 60 + h.nextInt(70))
            // Fading from the tinted colour to the same colour at alpha 0 gives each light a soft
            // edge.
            fill.shader = RadialGradient(x, y, r, col,
                p.c(tint, p.sat, 0.95f, 0), Shader.TileMode.CLAMP)
            canvas.drawCircle(x, y, r, fill)
        }
        // Clears the shader so the triangles below use the plain fill colour.
        fill.shader = null

        // shards: random triangles in the palette
        val count = ((8 + f.density * 40f) * f.energy).roundToInt()
        for (i in 0 until count) {
            val cx = h.nextFloat() * s
            val cy = h.nextFloat() * s
            val sz = 14f + h.nextFloat() * 60f * (1f + f.dynamics)
            val rot = h.nextFloat() * 2f * PIf
            val path = Path()
            for (k in 0 until 3) {
                val jitter = (h.nextFloat() - 0.5f) * 0.8f  // facets free to tilt
                // 2.0944 is about 2π/3, spacing the three corners 120 degrees apart before jitter.
                val a = k * 2.0944f + rot + jitter
                val px = cx + sz * cos(a); val py = cy + sz * sin(a)
                if (k == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            path.close()
            val hue = p.h1 + h.nextFloat() * 60f - 30f
            fill.color = p.c(hue, p.sat + 0.15f, 0.95f, 110 + h.nextInt(110))
            canvas.drawPath(path, fill)
        }
        // wave lines over everything
        waves(canvas, h, f, Color.argb(90, 255, 255, 255))
    }

    /** A grid of cells, each holding an oval, a square, or a clipped quarter or half circle. */
    private fun grid(canvas: Canvas, p: Pal, h: Random, f: Features, seed: String) {
        // The grid is 3 to 6 columns, chosen by seed alone; rows equal columns.
        val cols = (Math.floorMod(hash("cells|$seed"), 4) + 3)
        val s = S

        ground(canvas, p, f)
        val cell = s / cols
        // Inset on each side of a cell, from 6 to 16 percent of its width.
        val gap = (0.06f + f.density * 0.10f) * cell
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val col = floatArrayOf(p.h0, p.h1, p.h2)

        for (y in 0 until cols) for (x in 0 until cols) {
            // A cell is kept with chance 0.3 + 0.6 * energy, 0.6 at energy 0.5; a skipped cell
            // draws nothing more from h, which shifts the values every later cell gets.
            if (h.nextFloat() > 0.3f + f.energy * 0.6f) continue
            val left = x * cell + gap
            val top = y * cell + gap
            val right = left + cell - gap * 2
            val bottom = top + cell - gap * 2
            val hue = col[h.nextInt(3)]
            paint.color = p.c(hue, p.sat + 0.15f, if (p.dark) 0.55f + h.nextFloat() * 0.4f else 0.35f + h.nextFloat() * 0.5f)
            val what = h.nextInt(4)
            when (what) {
                0 -> canvas.drawOval(RectF(left, top, right, bottom), paint)
                1 -> canvas.drawRect(left, top, right, bottom, paint)
                2 -> {
                    val corner = h.nextInt(4)
                    // Corner 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
                    val cx = if (corner % 2 == 0) left else right
                    val cy = if (corner < 2) top else bottom
                    canvas.save()
                    canvas.clipRect(left, top, right, bottom)
                    // The radius equals the cell width, so the clip leaves a quarter disc anchored
                    // at that corner.
                    canvas.drawCircle(cx, cy, (right - left), paint)
                    canvas.restore()
                }
                else -> {
                    val onBottom = h.nextBoolean()
                    canvas.save()
                    canvas.clipRect(left, top, right, bottom)
                    // Centred on the bottom edge or the left edge with half-width radius, so the
                    // clip cuts it to a half disc.
                    if (onBottom) canvas.drawCircle((left + right) / 2, bottom, (right - left) / 2, paint)
                    else canvas.drawCircle(left, (top + bottom) / 2, (right - left) / 2, paint)
                    canvas.restore()
                }
            }
        }
    }

    /** Layered hills under a gradient sky with a sun. */
    private fun horizon(canvas: Canvas, p: Pal, h: Random, f: Features) {
        val s = S
        // Dynamics 0..1 gives 3 to 6 hill layers.
        val layers = (f.dynamics * 3).roundToInt() + 3
        // Control points per layer; density 0.4 gives 8.
        val pts = (f.density * 12 + 3).roundToInt()

        val sky = Paint()
        sky.shader = LinearGradient(0f, 0f, 0f, s * 0.75f,
            p.c(p.h0, p.sat, if (p.dark) 0.18f else 0.55f),
            p.c(p.h1, p.sat * 0.8f, 0.75f + f.brightness * 0.2f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, s, s, sky)

        // sun/moon
        val bodyR = (40f + f.energy * 100f)
        val bx = s * (0.25f + h.nextFloat() * 0.5f)
        val by = s * (0.25f + h.nextFloat() * 0.15f)
        val body = fill(p.c(p.h2, 0.35f + f.brightness * 0.3f, 0.98f))
        canvas.drawCircle(bx, by, bodyR, body)

        val hills = Paint(Paint.ANTI_ALIAS_FLAG)

        for (i in 0 until layers) {
            // pts + 2 heights, so smooth, sampled from 0 to pts, always finds a next entry without
            // wrapping.
            val heights = FloatArray(pts + 2) { h.nextFloat() }
            // Each later layer sits lower, is flatter and darker, and is drawn over the previous
            // one.
            val baseY = s * (0.48f + i * 0.4f / layers)
            val amp = (1f - i * 0.4f / layers) * (f.dynamics * 90f) + 20f
            val path = Path()
            path.moveTo(0f, s)
            var x = 0f
            while (x <= s) {
                // x / s * pts maps the width onto the control points.
                val y = baseY - smooth(heights, x / s * pts) * amp
                path.lineTo(x, y)
                x += 6f
            }
            path.lineTo(s, s)
            path.close()
            val hue = p.h0 + i * 15f
            // With a dark palette and 4 layers, layer 3 gets 0.42 - 0.38 = 0.04; c clamps any
            // negative result to 0.
            val l = (if (p.dark) 0.42f else 0.55f) - (i + 1) * 0.38f / layers
            hills.color = p.c(hue, p.sat + 0.1f, l)
            canvas.drawPath(path, hills)
        }
    }

    /** Bauhaus-style tiles on a 2x2 or 3x3 grid: rotated circles, half and quarter circles,
     *  triangles or bars, plus one accent circle. */
    private fun bauhaus(canvas: Canvas, p: Pal, h: Random, f: Features, seed: String) {
        // The seed alone picks between a 2x2 and a 3x3 grid.
        val dim = Math.floorMod(hash("bauhaus|$seed"), 2) + 2
        val s = S
        // Dark palettes get a deep h0 ground; light ones a fixed pale colour.
        val bg = if (p.dark) p.c(p.h0, 0.25f, 0.13f) else Color.rgb(240, 233, 218)
        canvas.drawColor(bg)

        // A Float cell size, 170.67 for 3x3, so tiles meet without rounding gaps.
        val cell = s / dim
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val col = floatArrayOf(p.h0, p.h1, p.h2)

        for (y in 0 until dim) for (x in 0 until dim) {
            // A tile is kept with chance 0.45 + 0.5 * energy.
            if (h.nextFloat() > 0.45f + f.energy * 0.5f) continue

            val cx = x * cell + cell / 2
            val cy = y * cell + cell / 2
            paint.color = p.c(col[h.nextInt(3)], 0.55f + f.brightness * 0.35f, if (p.dark) 0.85f else 0.7f)
            canvas.save()
            // The clip confines rotated or oversized shapes to their tile.
            canvas.clipRect(x * cell, y * cell, x * cell + cell, y * cell + cell)
            // A quarter turn about the tile centre; because the tile is square, shapes placed
            // against its edges below still land on its edges.
            canvas.rotate(h.nextInt(4) * 90f, cx, cy)
            val left = x * cell; val top = y * cell; val right = left + cell; val bottom = top + cell
            when (h.nextInt(5)) {
                0 -> canvas.drawCircle(cx, cy, cell * 0.42f, paint)
                1 -> {
                    // Half disc sitting on the bottom edge.
                    canvas.drawCircle(cx, bottom, cell / 2f, paint)
                }
                // Quarter disc, one cell in radius, from the top-left corner.
                2 -> canvas.drawCircle(left, top, cell, paint)
                // Right triangle filling the lower-left half.
                3 -> { val p2 = Path(); p2.moveTo(left, bottom); p2.lineTo(right, bottom); p2.lineTo(left, top); p2.close(); canvas.drawPath(p2, paint) }
                4 -> {
                    // Density 0.4 gives 2 + 2 = 4 bars; each bar and each gap is cell / (2 * bars)
                    // wide.
                    val bars = 2 + (f.density * 4).roundToInt()
                    val bw = cell / (bars * 2f)
                    for (i in 0 until bars) canvas.drawRect(left + i * 2 * bw, top, left + i * 2 * bw + bw, bottom, paint)
                }
            }
            canvas.restore()
        }
        // a single accent shape
        val accentR = 18f + f.dynamics * 30f
        // Keeps the accent within the width and its centre no lower than 0.6 * s.
        val ax = accentR + h.nextFloat() * (s - 2 * accentR)
        val ay = accentR + h.nextFloat() * (s * 0.6f - accentR)
        val accent = fill(p.c(p.h2, 0.85f, 0.9f))
        canvas.drawCircle(ax, ay, accentR, accent)
    }

    /** Envelope bars across the middle, tinted from h1 to h2, above a row of beat dots. */
    private fun waveform(canvas: Canvas, p: Pal, f: Features) {
        // The envelope length sets the bar count; this style takes no Random, so it depends only
        // on the palette and the features.
        val env = f.envelope

        val s = S

        ground(canvas, p, f)
        val count = env.size
        // 444 pixels of bars starting at x = 34 leave 34-pixel margins; 48 samples give 9.25-pixel
        // slots holding 6.25-pixel bars with 3-pixel gaps.
        val barW = 444f / count - 3f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.strokeCap = Paint.Cap.ROUND
        val left = 34f
        for (i in 0 until count) {
            val bx = left + i * (barW + 3f)
            val half = env[i] * (0.32f * s)
            // Bars mirror about 0.42 * s; the 3-pixel floor keeps quiet samples visible.
            val hFinal = maxOf(3f, half * (0.5f + f.energy * 0.5f))
            // The hue runs linearly from h1 at the first bar to h2 at the last.
            val hue = p.h1 + (i / (count - 1f)) * (p.h2 - p.h1)
            paint.color = p.c(hue, p.sat + 0.2f, if (p.dark) 0.9f else 0.5f)
            canvas.drawRoundRect(RectF(bx, s * 0.42f - hFinal, bx + barW, s * 0.42f + hFinal),
                barW / 2f, barW / 2f, paint)
        }
        // beat dots
        paint.color = if (p.dark) Color.argb(70, 255, 255, 255) else Color.argb(70, 0, 0, 0)
        // Tempo 110 gives 11; the inclusive loop draws 12 dots from x = 34 to 478.
        val beats = (f.tempo / 10).roundToInt()
        for (i in 0..beats) {
            canvas.drawCircle(i * 444f / beats + left, 400.88f, 2.5f, paint)
        }
    }

    /** Stroked sine lines across the width; their count and frequency follow the tempo. */
    private fun waves(canvas: Canvas, h: Random, f: Features, color: Int) {
        val s = S

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = 2.5f + f.energy * 6f
        stroke.strokeCap = Paint.Cap.ROUND
        stroke.color = color
        // Tempo 110 gives 3.67, rounded to 4 lines, clamped to 2..6.
        val n = (2 + (f.tempo - 60) / 30f).roundToInt().coerceIn(2, 6)
        // Full sine cycles across the width, 2.83 at tempo 110.
        val cycles = 1f + f.tempo / 60f

        for (k in 0 until n) {
            // Lines start at 0.18 * s and spread over the next 0.55 * s.
            val y = s * (0.18f + k * 0.55f / n)
            val amp = 8f + f.dynamics * 46f
            val phase = h.nextFloat() * 2f * PIf
            val path = Path()
            var first = true
            var x = 0f
            while (x <= s) {
                val px = x / s
                val py = y + amp * sin(px * cycles * 2f * PIf + phase)
                if (first) { path.moveTo(x, py); first = false } else path.lineTo(x, py)
                x += 8f
            }
            canvas.drawPath(path, stroke)
        }

    }

    /** Darkens the lower part and burns in the title (up to two lines) and an optional subtitle line. */
    private fun text(canvas: Canvas, title: String, subtitle: String?) {
        val s = S

        val shade = Paint()
        // The shade fades from clear at 0.55 * s to black at alpha 170 at the bottom, behind the
        // white text.
        shade.shader = LinearGradient(0f, s * 0.55f, 0f, s, Color.TRANSPARENT, Color.argb(170, 0, 0, 0),
            Shader.TileMode.CLAMP)
        canvas.drawRect(0f, s * 0.55f, s, s, shade)

        val sub = TextPaint(Paint.ANTI_ALIAS_FLAG)
        sub.color = Color.argb(215, 255, 255, 255)
        sub.textSize = 24f
        // Bottom of the title block; it moves up 36 pixels when a subtitle takes the last line.
        var bottom = s - 30f
        if (!subtitle.isNullOrBlank()) {
            // Ellipsized to fit between 30-pixel margins and drawn on the baseline at s - 30.
            canvas.drawText(TextUtils.ellipsize(subtitle, sub, s - 60f, TextUtils.TruncateAt.END).toString(),
                30f, s - 30f, sub)
            bottom = s - 66f
        }

        val head = TextPaint(Paint.ANTI_ALIAS_FLAG)
        head.color = Color.WHITE
        head.textSize = 40f
        head.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // Wraps within 452 pixels and ellipsizes anything past two lines.
        val layout = StaticLayout.Builder.obtain(title, 0, title.length, head, SIZE - 60)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setMaxLines(2)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
        canvas.save()
        // Places the layout so its last line ends 8 pixels below bottom.
        canvas.translate(30f, bottom - layout.height + 8f)
        layout.draw(canvas)
        canvas.restore()
    }

    /** Fills the canvas with the palette's base colour and returns that colour. */
    private fun ground(canvas: Canvas, p: Pal, f: Features): Int {
        // Dark palettes get a deep h0 that brightens with energy; light ones a near-white tinted
        // 20 degrees from h0.
        val base = if (p.dark) p.c(p.h0, p.sat, 0.14f + f.energy * 0.12f)
                   else p.c(p.h0 + 20f, 0.12f, 0.93f)
        canvas.drawColor(base)
        return base
    }

    /** Synthesizes mid-range features, with an envelope seeded from [seed], for tracks without analysis. */
    private fun neutral(seed: String): Features {
        // The prefixed hash keeps this stream apart from the palette and layout values.
        val h = Random(hash("neutral|$seed"))
        val envelope = FloatArray(Features.ENVELOPE)
        var m = 0.5f
        // A random walk from 0.5 with steps up to 0.15 either way, clamped to 0.2..1, so bars
        // never collapse.
        for (i in envelope.indices) { m = (m + (h.nextFloat() - 0.5f) * 0.3f).coerceIn(0.2f, 1f); envelope[i] = m }
        // Every value is fixed except the envelope, which always has 48 samples.
        return Features(0.5f, 0.5f, 110f, 0.4f, 0.4f, envelope)
    }

    /**
     * Render the art. [features] may be null; mid-range features are then synthesized from [seed].
     * Text is burned in; [subtitle] null or blank draws only the title.
     */
    fun draw(
        seed: String,
        artist: String,
        title: String,
        subtitle: String?,
        features: Features?,
        style: Int = styleFor(seed),
    ): Bitmap {
        // Each call creates a new SIZE x SIZE ARGB_8888 bitmap.
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val f = features ?: neutral(seed)
        val pal = Pal(seed, f)
        // Seeded from both artist and seed, so one seed under two artists gets different random
        // detail but the same palette and seed-only layout choices.
        val h = Random(hash(artist) * 31L + hash(seed))
        // A style index outside 0..6 throws IndexOutOfBoundsException here.
        when (STYLES[style]) {
            "stripes" -> stripes(canvas, pal, h, f, seed)
            "rings" -> rings(canvas, pal, h, f, seed)
            "shards" -> shards(canvas, pal, h, f)
            "grid" -> grid(canvas, pal, h, f, seed)
            "horizon" -> horizon(canvas, pal, h, f)
            "waveform" -> waveform(canvas, pal, f)
            "bauhaus" -> bauhaus(canvas, pal, h, f, seed)
        }
        // Drawn after the style, so the shade and text overlay every style.
        text(canvas, title, subtitle)
        return bitmap
    }

    // --- utils ---
    /** String.hashCode() passed through a 32-bit mixing finalizer. */
    fun hash(s: String): Int {
        // Folds the high 16 bits into the low ones before mixing.
        var h = s.hashCode().toLong() xor s.hashCode().ushr(16).toLong()
        // Each step masks to 32 bits, so the Long arithmetic matches unsigned 32-bit math.
        h = ((h * -2048144789L) and 0xFFFFFFFFL)
        h = (h xor ((h.ushr(13)) and 0xFFFFFFFFL))
        h = ((h * -1028477387L) and 0xFFFFFFFFL)
        h = (h xor ((h.ushr(16)) and 0xFFFFFFFFL))
        // toInt reinterprets the bits as signed, so results can be negative; callers reduce them
        // with floorMod.
        return h.toInt()
    }

    /**
     * Always in 0..6 for the seven styles.
     */
    fun styleFor(seed: String): Int = Math.floorMod(hash("style|$seed"), STYLES.size)

    /**
     * Anti-aliased solid paint of the given colour.
     */
    private fun fill(color: Int): Paint {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = color
        return p
    }
}
