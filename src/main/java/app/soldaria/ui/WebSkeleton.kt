package app.soldaria.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import kotlin.math.ceil

/** Shimmer phase added per dp of a piece's top. */
private const val PHASE_PER_DP = 0.0005f

/** Test tag carried by every skeleton piece. */
const val SKELETON_PIECE_TAG = "skeleton-piece"

/** Width : height of a tile image. */
private const val TILE_RATIO = 1.6f

/** Per-page chrome: header height, footer inset and the skeleton shape to show. */
fun webChrome(page: WebPage): WebChrome = when (page) {
    WebPage.TOURS -> WebChrome(head = HEADER_TALL, foot = 0.dp, WebSkeletonShape.TILES)
    WebPage.DISCOVER -> WebChrome(head = HEADER_TALL, foot = 0.dp, WebSkeletonShape.TILES_WITH_AUTHOR)
    WebPage.OWN_PROFILE -> WebChrome(head = HEADER_TALL, foot = 0.dp, WebSkeletonShape.PROFILE)
    WebPage.FOREIGN_PROFILE -> WebChrome(head = HEADER_COMPACT, foot = 0.dp, WebSkeletonShape.PROFILE)
    // A null foot is planned the same as 0dp.
    WebPage.ACCOUNT -> WebChrome(head = HEADER_STACK_TALL, foot = null, WebSkeletonShape.SETTINGS)
}

// Geometry constants (skeletonPlan).
private val CARD_FOOT = 54.35.dp
/**
 * Viewports narrower than this get single-column rows. Settings also use it to pick their narrow
 * panel heights.
 */
private val ROW_UNTIL = 560.dp

/** Top offset of the tile grid below the month heading, narrow and wide. */
private val MONTH_BLOCK_ROW = 33.dp
private val MONTH_BLOCK_WIDE = 37.dp

/** Top offset of the month heading bar, narrow and wide. */
private val MONTH_BAR_ROW = 5.dp
private val MONTH_BAR_WIDE = 3.dp

/** The collection-page grid gap at a page width. */
private fun columnGap(width: Dp): Dp =
    if (width <= 640.dp) 14.dp else 24.dp

/** The vertical card gap at a page width. */
private fun rowGap(width: Dp): Dp =
    if (width <= 640.dp) 28.dp else 40.dp

/** Narrow-layout row: image height, vertical padding and a 1dp divider. */
private val ROW_IMAGE_W = 116.dp
/**
 * 116 / 1.6 = 72.5dp of image, plus 13dp above and 12dp below it as drawn in Bone, gives 97.5dp.
 */
private val ROW_H = ROW_IMAGE_W / TILE_RATIO + 24.dp + 1.dp

/** Gap below the header. */
private val PAD_TOP_EXTRA = 10.dp

/** Space kept clear above the foot. */
private val PAD_BOTTOM_EXTRA = 24.dp

/** Centered content lane: maximum width and side gutters. */
private val WRAP_MAX = 1160.dp
private val GUTTER_WIDE = 44.dp
private val GUTTER_NARROW = 32.dp
private val GUTTER_NARROW_UNTIL = 640.dp

/** Profile block padding inside the content lane. */
private val BLOCK_INSET = 8.dp

/** Below this width the profile header uses compact spacing. */
private val PROFILE_NARROW = 620.dp

/** Settings skeleton sections (title width and two card heights), used in turn. */
private val SETTINGS_SECTIONS = listOf(
    SettingsSection(162.dp, 161.dp, 143.dp),
    SettingsSection(84.dp, 220.dp, 200.dp),
    SettingsSection(56.dp, 180.dp, 143.dp),
    SettingsSection(136.dp, 120.dp, 72.dp),
)

/** Row pitch inside a settings panel. */
private val SETTINGS_ROW_H = 80.dp

/** Plan the skeleton pieces for one content area. Wide viewports get the
 *  multi-column tile grid, narrower ones single-column rows; pieces run
 *  from below the header down to the bottom bound given by the chrome. */
fun skeletonPlan(
    shape: WebSkeletonShape,
    width: Dp,
    height: Dp,
    chrome: WebChrome,
): List<SkeletonPiece> {
    // Settings measure from the header plus 20dp and use their own bottom bound, without
    // PAD_TOP_EXTRA.
    if (shape == WebSkeletonShape.SETTINGS) return settingsPlan(width, height, chrome)

    val top = chrome.head + PAD_TOP_EXTRA
    // A null foot counts as 0dp. The bound never rises above top, so wrapHeight is at least zero.
    val wrapBottom = maxOf(top, height - (chrome.foot ?: 0.dp) - PAD_BOTTOM_EXTRA)
    val left = wrapInset(width)
    val right = width - left

    return when (shape) {
        WebSkeletonShape.TILES ->
            // Month heading bar, then the tile grid below the month block.
            listOf(SkeletonPiece(
                kind = PieceKind.LINE, left = left,
                top = top + if (width >= ROW_UNTIL) MONTH_BAR_WIDE else MONTH_BAR_ROW,
                width = minDp(120.dp, width - left * 2), height = 12.dp,
                radius = 6.dp, phase = phaseAt(top),
            )) + tilePlan(left, right, top + if (width >= ROW_UNTIL) MONTH_BLOCK_WIDE else MONTH_BLOCK_ROW, wrapBottom, width, minRows = 2)

        WebSkeletonShape.TILES_WITH_AUTHOR ->
            tilePlan(left, right, top, wrapBottom, width, minRows = 2)

        WebSkeletonShape.PROFILE -> profilePlan(width, top, wrapBottom)
        WebSkeletonShape.SETTINGS -> settingsPlan(width, height, chrome)
    }
}

private fun tilePlan(left: Dp, right: Dp, top: Dp, wrapBottom: Dp, viewport: Dp, minRows: Int): List<SkeletonPiece> {
    val wrapWidth = right - left
    // A lane without width gets no tiles.
    if (wrapWidth <= 0.dp) return emptyList()

    val wrapHeight = maxOf(0.dp, wrapBottom - top)

    if (viewport < ROW_UNTIL) {
        // ROW_H is 97.5dp, so 400dp of room gives ceil(4.10) = 5 rows. The last row may run past
        // wrapBottom.
        val rows = maxOf(minRows, ceil(wrapHeight / ROW_H).toInt())
        return (0 until rows).map { r ->
            val y = top + r * ROW_H
            SkeletonPiece(PieceKind.ROW, left, y, wrapWidth, ROW_H, 0.dp, phaseAt(y))
        }
    }

    val gap = columnGap(viewport)
    val tileWidth = maxOf(220.dp, (wrapWidth - gap * 2) / 3f) // at least 220dp per tile
    // Adding one gap to the lane covers the n - 1 gaps between n tiles. The maxOf keeps one column
    // when the lane is narrower than one tile.
    val columns = maxOf(1, ((wrapWidth + gap) / (tileWidth + gap)).toInt())
    // Tiles stretch to fill the lane exactly. Example: at 600dp the lane is 568 with a 14dp gap,
    // the 220dp floor gives 2 columns, and each tile is 277dp wide.
    val nextTileWidth = (wrapWidth - gap * (columns - 1)) / columns
    // This must equal Bone's TILE layout: an image at width / TILE_RATIO, then the foot holding
    // marks that end 51dp below it. The 277dp tile is 227.475dp tall.
    val nextTileHeight = nextTileWidth / TILE_RATIO + CARD_FOOT
    val rowStep = nextTileHeight + rowGap(viewport)
    // Enough rows to fill the room, and at least minRows tiles.
    val rows = maxOf(ceil(minRows.toFloat() / columns).toInt(), ceil(wrapHeight / rowStep).toInt())
    return (0 until rows).flatMap { r ->
        val y = top + r * rowStep
        (0 until columns).map { c ->
            SkeletonPiece(PieceKind.TILE, left + c * (nextTileWidth + gap), y, nextTileWidth, nextTileHeight, 14.dp, phaseAt(y))
        }
    }
}

private fun profilePlan(width: Dp, top: Dp, wrapBottom: Dp): List<SkeletonPiece> {
    val left = wrapInset(width)
    val inset = left + BLOCK_INSET
    val infoRight = width - left - BLOCK_INSET
    // This returns nothing when width is at most twice (inset + 8dp).
    if (infoRight - inset <= 0.dp) return emptyList()

    val pieces = mutableListOf<SkeletonPiece>()
    // The cover is 26% of the width, clamped to 150..230dp. At 400dp it is 150, and at 800dp it is
    // 208.
    val coverHeight = clampDp(150.dp, width * 0.26f, 230.dp)
    pieces += SkeletonPiece(PieceKind.COVER, left, top, width - left * 2, coverHeight, 16.dp, phaseAt(top))
    val compact = width < PROFILE_NARROW
    val avatarOverlap = if (compact) 42.dp else 54.dp
    val infoGap = if (compact) 14.dp else 22.dp
    // The avatar is 13% of the width, clamped to 84..112dp. At 400dp it is 84.
    val avatarSize = clampDp(84.dp, width * 0.13f, 112.dp)
    // The avatar overlaps the cover's bottom edge by 42 or 54dp.
    val avatarTop = top + coverHeight - avatarOverlap
    pieces += SkeletonPiece(PieceKind.AVATAR, inset, avatarTop, avatarSize, avatarSize, avatarSize / 2f, phaseAt(avatarTop))
    val textLeft = inset + avatarSize + infoGap
    val textWidth = maxOf(0.dp, infoRight - textLeft)
    val avatarBottom = avatarTop + avatarSize
    val actionBottom = avatarBottom - 6.dp
    val actionTop = actionBottom - 14.dp
    // The name and action lines are anchored upward from the avatar bottom. The name top is
    // avatarBottom - 47dp.
    val nameTop = actionTop - 5.dp - 22.dp
    pieces += SkeletonPiece(PieceKind.LINE, textLeft, nameTop, textWidth * 0.62f, 22.dp, 6.dp, phaseAt(nameTop))
    pieces += SkeletonPiece(PieceKind.LINE, textLeft, actionTop, textWidth * 0.86f, 14.dp, 6.dp, phaseAt(actionTop))

    // With the offsets above, actionTop + 14dp equals avatarBottom - 6dp, so this resolves to 14dp
    // below the avatar.
    val actionsTop = maxDp(avatarBottom, actionTop + 14.dp) + 14.dp
    pieces += SkeletonPiece(PieceKind.LINE, inset, actionsTop, minDp(148.dp, infoRight - inset), 34.dp, 17.dp, phaseAt(actionsTop))
    val statsTop = actionsTop + 34.dp + 18.dp
    var chipCursor = inset
    for (chipDesign in listOf(112.dp, 96.dp)) {
        // Each chip is cut to the room left before infoRight. Once no room is left, the remaining
        // chips are dropped.
        val chipWidth = minDp(chipDesign, infoRight - chipCursor)
        if (chipWidth <= 0.dp) break
        pieces += SkeletonPiece(PieceKind.CHIP, chipCursor, statsTop, chipWidth, 30.dp, 15.dp, phaseAt(statsTop))
        chipCursor += chipWidth + 8.dp
    }

    val sectionTop = statsTop + 30.dp + 32.dp
    pieces += SkeletonPiece(PieceKind.LINE, inset, sectionTop, minDp(92.dp, infoRight - inset), 22.dp, 6.dp, phaseAt(sectionTop))
    val tilesTop = sectionTop + 22.dp + 14.dp
    // The grid sits inside the block padding and needs only a single tile at minimum.
    pieces += tilePlan(inset, infoRight, tilesTop, wrapBottom, width, minRows = 1)
    return pieces
}

private fun settingsPlan(width: Dp, height: Dp, chrome: WebChrome): List<SkeletonPiece> {
    val w = wrapInset(width)
    val usefulWidth = width - w * 2
    if (usefulWidth <= 0.dp) return emptyList()

    val narrow = width < ROW_UNTIL
    // Unlike skeletonPlan, the floor here is the bare header height.
    val panelBottom = maxOf(chrome.head, (height - (chrome.foot ?: 0.dp)) - PAD_BOTTOM_EXTRA)
    val pieces = mutableListOf<SkeletonPiece>()
    fun emit(kind: PieceKind, left: Dp, top: Dp, width: Dp, height: Dp, radius: Dp) {
        pieces += SkeletonPiece(kind, left, top, width, height, radius, phaseAt(top))
    }
    var top = chrome.head + 20.dp
    var row = 0
    // At least two sections, then more while a panel still starts above the bottom.
    while (row < 2 || top + 29.dp < panelBottom) {
        // The section list repeats once it runs out.
        val section = SETTINGS_SECTIONS[row % SETTINGS_SECTIONS.size]
        // Section title; its phase follows the section top.
        pieces += SkeletonPiece(PieceKind.LINE, w, top + 3.dp, minDp(section.titleWidth, usefulWidth), 13.dp, 6.dp, phaseAt(top))
        val panelTop = top + 29.dp
        val panelHeight = if (narrow) section.narrow else section.wide
        emit(PieceKind.PANEL, w, panelTop, usefulWidth, panelHeight, 14.dp)
        top = panelTop + panelHeight + 28.dp
        row++
    }
    return pieces
}

/** Horizontal inset of the centered content lane. */
private fun wrapInset(width: Dp): Dp {
    // The gutter is split between both sides. At 1400dp the lane is capped at 1160, giving a 120dp
    // inset; at 600dp it is 568, giving a 16dp inset.
    val side = if (width <= GUTTER_NARROW_UNTIL) GUTTER_NARROW else GUTTER_WIDE
    val usable = minDp(WRAP_MAX, width - side)
    return (width - usable) / 2
}

/** Each piece's shimmer phase, derived from its top. */
private fun phaseAt(top: Dp): Float = PHASE_PER_DP * top.value

private fun clampDp(lo: Dp, value: Dp, hi: Dp): Dp = minOf(maxOf(lo, value), hi)
private fun maxDp(a: Dp, b: Dp): Dp = maxOf(a, b)
private fun minDp(a: Dp, b: Dp): Dp = minOf(a, b)

/** Shimmer placeholder matching the page's layout; the planned pieces are
 *  placed at absolute positions inside a BoxWithConstraints. */
@Composable
fun WebSkeleton(shape: WebSkeletonShape, chrome: WebChrome, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val plan = skeletonPlan(shape, maxWidth, maxHeight, chrome)
        // Every bone shares this value and adds its own phase.
        val shimmer = shimmerProgress()
        for (piece in plan) {
            Bone(
                Modifier
                    .offset(piece.left, piece.top)
                    .size(piece.width, piece.height)
                    .testTag(SKELETON_PIECE_TAG),
                piece,
                shimmer,
            )
        }
    }
}

/** Shimmer progress in 0..1 over a fixed 1600ms linear loop, or -1 when
 *  animators are disabled, which keeps the steady tint. */
@Composable
private fun shimmerProgress(): Float {
    // The check runs before the transition is remembered, so disabled animators get no transition
    // at all.
    if (!ValueAnimator.areAnimatorsEnabled()) return -1f
    val sweep = rememberInfiniteTransition(label = "skelett")
    return sweep.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1600, easing = LinearEasing)),
        label = "licht",
    ).value
}

/** One bone: a rounded container carrying its pieces' inner marks and
 *  the moving shimmer band. */
@Composable
private fun Bone(modifier: Modifier, piece: SkeletonPiece, shimmer: Float) {
    val frost = Ink.copy(alpha = 0.06f)
    val mark = Ink.copy(alpha = 0.05f)
    val band = Ink.copy(alpha = 0.13f)
    // Tiles and rows draw their own image blocks instead of a filled background.
    val carriesImage = piece.kind == PieceKind.TILE || piece.kind == PieceKind.ROW
    Box(
        modifier
            .then(if (carriesImage) Modifier else Modifier.clip(RoundedCornerShape(piece.radius)).background(frost))
            .drawWithContent {
                drawContent()
                val pillRadius = CornerRadius(6.dp.toPx())
                when (piece.kind) {
                    PieceKind.TILE -> {
                        // This matches nextTileHeight minus CARD_FOOT in tilePlan.
                        val imageHeight = size.width / TILE_RATIO
                        drawRoundRect(frost, topLeft = Offset.Zero, size = Size(size.width, imageHeight), cornerRadius = CornerRadius(piece.radius.toPx()))
                        drawRoundRect(mark, topLeft = Offset(0f, imageHeight + 15.dp.toPx()), size = Size(size.width * 0.6f, 14.dp.toPx()), cornerRadius = pillRadius)
                        drawRoundRect(mark, topLeft = Offset(0f, imageHeight + 40.dp.toPx()), size = Size(size.width * 0.34f, 11.dp.toPx()), cornerRadius = pillRadius)
                    }
                    PieceKind.ROW -> {
                        val imageWidth = ROW_IMAGE_W.toPx()
                        val column = imageWidth + 12.dp.toPx()
                        drawRect(mark, topLeft = Offset.Zero, size = Size(size.width, 1.dp.toPx()))
                        drawRoundRect(frost, topLeft = Offset(0f, 13.dp.toPx()), size = Size(imageWidth, imageWidth / TILE_RATIO), cornerRadius = CornerRadius(8.dp.toPx()))
                        drawRoundRect(mark, topLeft = Offset(column, 33.dp.toPx()), size = Size((size.width - column) * 0.62f, 14.dp.toPx()), cornerRadius = pillRadius)
                        drawRoundRect(mark, topLeft = Offset(column, 55.dp.toPx()), size = Size((size.width - column) * 0.4f, 11.dp.toPx()), cornerRadius = pillRadius)
                    }
                    PieceKind.PANEL -> {
                        // Per settings row: a label and a value line, with a
                        // hairline between rows.
                        val pitch = SETTINGS_ROW_H.toPx()
                        val indent = 24.dp.toPx()
                        var rowTop = 0f
                        // A row is drawn only if 40dp of it fits. A 161dp panel gets rows at 0 and
                        // 80 but not at 160.
                        while (rowTop + 40.dp.toPx() < size.height) {
                            // The first row gets no hairline, so none sits on the panel's top
                            // edge.
                            if (rowTop > 0f) drawRect(mark, topLeft = Offset(0f, rowTop), size = Size(size.width, 1.dp.toPx()))
                            drawRoundRect(mark, topLeft = Offset(indent, rowTop + 22.dp.toPx()), size = Size(size.width * 0.36f, 13.dp.toPx()), cornerRadius = pillRadius)
                            drawRoundRect(mark, topLeft = Offset(indent, rowTop + 44.dp.toPx()), size = Size(size.width * 0.56f, 10.dp.toPx()), cornerRadius = pillRadius)
                            rowTop += pitch
                        }
                    }
                    else -> Unit
                }
                // -1 is the disabled signal from shimmerProgress. The frost and marks above are
                // still drawn.
                if (shimmer < 0f) return@drawWithContent
                // Moving highlight band; each piece is offset by its phase.
                val beamAngle = (shimmer + piece.phase) % 1f
                val half = size.width * 0.3f
                // The center runs from -0.3 to 1.3 widths, so with a half-width of 0.3 the band
                // starts entirely left of the piece and ends entirely right of it. At 0 it spans
                // -0.6w..0, and at 1 it spans 1.0w..1.6w.
                val center = (beamAngle * 1.6f - 0.3f) * size.width
                // The rect fills the whole piece. Beyond start and end, the gradient clamps to its
                // transparent edge colours.
                drawRect(
                    brush = Brush.linearGradient(
                        listOf(Color.Transparent, band, Color.Transparent),
                        start = Offset(center - half, 0f), end = Offset(center + half, 0f),
                    ),
                )
            },
    )
}
