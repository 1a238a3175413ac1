/*
 * Defines two rideable vehicles as static VehicleSpec data. Each spec carries an id, a mode
 * string, lift, leg and arm bias angles, wheel radius, a list of pivots and a flat list of parts.
 * Each part is one box tagged with a pivot id, a parent rig part and a material kind, and color
 * looks up that kind in palette. Wheels are stacks of thin horizontal rows around their pivot, and
 * frame tubes are chains of small overlapping blocks that step along a line. forMode picks a spec
 * for a TravelMode, byId finds one by id, and every box goes through the file-level box helper
 * into BlockyProps.box with the default zone, hide and color.
 */
package app.valrodex.core.character

import app.valrodex.core.settings.TravelMode

/**
 * The riding vehicles, built from blocks: a bike and a scooter.
 *
 * Every part names a pivot (or "" for none), a parent rig part and a
 * material kind. Parts with a pivot id (front wheel, rear wheel, crank)
 * turn around that pivot. Parts whose parent is [ROOT_PARENT] follow the
 * character root. The pedals hang on the legs.
 */
object BlockyVehicles {

    /** The rig part that vehicle blocks are parented to (the character root). */
    const val ROOT_PARENT = "character-a"

    /** Pivot ids of the parts that turn. */
    const val WHEEL_FRONT = "vehicle-wheel-front"
    /**
     * Pivot id shared by every rear-wheel part and the rear VehiclePivot entry; both vehicles use
     * it.
     */
    const val WHEEL_REAR = "vehicle-wheel-rear"
    /**
     * Pivot id of the bike's crank parts and its third pivot, placed at (0, 0.28, 0.6). The
     * scooter declares no crank pivot and no crank parts.
     */
    const val CRANK = "vehicle-crank"

    /**
     * Passed as the bike spec's arm bias. It is zero here, while the scooter passes -55.
     */
    private const val BIKE_ARM_BIAS_DEG = 0.0f
    /**
     * Handlebar depth; it equals the sz of the bike's handlebar box (0.3).
     */
    private const val BIKE_BAR_D = 0.3f
    /**
     * Handlebar thickness; it equals the sy of the bike's handlebar box (0.13).
     */
    private const val BIKE_BAR_T = 0.13f
    /**
     * Handlebar height; it equals the cy of the handlebar and both grip boxes, which puts it
     * 0.2865 above the saddle top at 0.8.
     */
    private const val BIKE_BAR_Y = 1.0865f
    /**
     * Handlebar depth position; it equals the cz of the bar and grips, 0.48 behind the front wheel
     * pivot at z 1.2.
     */
    private const val BIKE_BAR_Z = 0.72f
    /**
     * Bottom-bracket height; it equals the crank pivot's y. The down tube's last block (y 0.2715)
     * and the first chain-stay blocks (y 0.2758) end next to it.
     */
    private const val BIKE_BB_Y = 0.28f
    /**
     * Bottom-bracket depth; it equals the crank pivot's z. The down tube ends at z 0.6149 and the
     * chain stays start at z 0.6206, so both tubes meet the crank here.
     */
    private const val BIKE_BB_Z = 0.6f
    /**
     * Front wheel position; it equals the front pivot's z. With the rear at -0.48 this gives a
     * wheelbase of 1.2 - (-0.48) = 1.68, and the fork boxes at z 0.99 and 1.06 reach toward it.
     */
    private const val BIKE_FRONT_Z = 1.2f
    /**
     * Grip width; it equals the sx of both grip boxes.
     */
    private const val BIKE_GRIP_X = 0.6f
    /**
     * Grip thickness; it equals the grips' sy. Against the bar's 0.13 this makes each grip stand
     * 0.035 proud above and below the bar.
     */
    private const val BIKE_GRIP_Y = 0.2f
    /**
     * Grip depth; it equals the grips' sz. Against the bar depth of 0.3 each grip extends 0.07
     * past the bar on both sides.
     */
    private const val BIKE_GRIP_Z = 0.44f
    /**
     * Passed as the bike spec's leg bias of 45 degrees; the scooter passes 0.
     */
    private const val BIKE_LEG_BIAS_DEG = 45.0f
    /**
     * Pedal thickness; it equals the sy of both pedal boxes.
     */
    private const val BIKE_PEDAL_T = 0.09f
    /**
     * Pedal top surface. The pedal boxes' cy follows from it as -1.014 - 0.09 / 2 = -1.059. It
     * also equals the underside of the sole in BlockyProps.shoeKits (-0.994 - 0.04 / 2), so the
     * pedal top meets the sole bottom exactly.
     */
    private const val BIKE_PEDAL_TOP = -1.014f
    /**
     * Pedal depth position; it equals the pedals' cz and the cz of the shoe and sole boxes (0.06),
     * so pedal and shoe line up front to back.
     */
    private const val BIKE_PEDAL_Z = 0.06f
    /**
     * Rear wheel position; it equals the rear pivot's z. The last chain-stay block (z -0.5006) and
     * the last seat-stay block (z -0.4915) end around it.
     */
    private const val BIKE_REAR_Z = -0.48f
    /**
     * Saddle thickness; it equals the saddle box's sy.
     */
    private const val BIKE_SADDLE_T = 0.17f
    /**
     * Saddle top. The saddle cy comes from 0.8 - 0.17 / 2 = 0.715, and the listed 0.71500003 is
     * that value after float rounding.
     */
    private const val BIKE_SADDLE_TOP = 0.8f
    /**
     * Saddle depth position; it equals the saddle box's cz.
     */
    private const val BIKE_SADDLE_Z = -0.06f
    /**
     * Passed as the bike's wheel radius. The wheel pivots sit at y 0.5, so with lift 0 the lowest
     * tire row bottoms out at y 0. Each tire row is 0.125 = R / 4 tall, and eight rows fill -0.5
     * to 0.5 around the pivot.
     */
    private const val BIKE_WHEEL_R = 0.5f

    /**
     * Passed as the scooter's arm bias, against 0 for the bike.
     */
    private const val SCOOTER_ARM_BIAS_DEG = -55.0f
    /**
     * Scooter handlebar height; it equals the cy of the bar and both grips.
     */
    private const val SCOOTER_BAR_Y = 1.017f
    /**
     * Scooter handlebar depth position; it equals the bar and grip cz. The top plate at z 0.485
     * with depth 0.8 spans 0.085 to 0.885 and covers it.
     */
    private const val SCOOTER_BAR_Z = 0.6f
    /**
     * Deck top surface. The deck box's cy of -0.089 plus half its 0.15 height gives -0.014.
     */
    private const val SCOOTER_DECK_TOP = -0.014f
    /**
     * Wheel hub depth; the two scooter pivots sit at z +0.62 and -0.62, a wheelbase of 1.24.
     */
    private const val SCOOTER_HUB_Z = 0.62f
    /**
     * Passed as the scooter's lift. The wheel pivot's y of -0.11 minus the 0.17 radius gives
     * -0.28, so the lowest wheel point is at minus this lift, the same relation as the bike's lift
     * of 0 with its wheel bottom at 0.
     */
    private const val SCOOTER_LIFT_Y = 0.28f
    /**
     * Passed as the scooter's wheel radius. Rows are 0.0425 = R / 4 tall, centered at ±0.02125,
     * ±0.06375, ±0.10625 and ±0.14875, so eight rows fill -0.17 to 0.17.
     */
    private const val SCOOTER_WHEEL_R = 0.17f

    /** Flat material colors per part kind, kind → hex. */
    val palette: Map<String, String> = mapOf(
        "vehicleFrame" to "#C62828",
        "vehicleMetal" to "#9E9E9E",
        "vehicleTire" to "#1A1A1A",
        "vehicleSpoke" to "#D4D4D4",
        "vehiclePedal" to "#C62828",
        "vehicleGrip" to "#1A1A1A",
        "vehicleDeck" to "#C62828",
        "vehicleRim" to "#264653",
    )

    /**
     * Holds the two specs, bike then scooter, with arguments in the order id, mode string, lift,
     * leg bias, arm bias, wheel radius, pivots, parts. Each wheel is 20 parts: 14 tire pieces (a
     * full bar on the top and bottom rows, split pairs at ±z on the six inner rows), 4 spokes and
     * 2 metal hub bars, all centered on (0, 0, 0). Tubes step linearly, for example the top tube
     * rises 0.0242 and advances 0.0885 per block from (0.735, -0.2185) to (1.025, 0.8435), beside
     * the head block at (1.02, 0.825). Rear stays repeat at x ±0.115.
     */
    val all: List<VehicleSpec> = listOf(

        // ---------------- Bike ----------------
        VehicleSpec(
            "vehicle_bike", "drive",
            // lift, leg bias, arm bias, wheel radius
            0f, BIKE_LEG_BIAS_DEG, BIKE_ARM_BIAS_DEG, BIKE_WHEEL_R,
            listOf(
                VehiclePivot(WHEEL_FRONT, 0f, 0.5f, 1.2f),
                VehiclePivot(WHEEL_REAR, 0f, 0.5f, -0.48f),
                VehiclePivot(CRANK, 0f, 0.28f, 0.6f),
            ),
            listOf(
                // front wheel: tire rows
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.4375f, 0f, 0.4f, 0.125f, 1.2103f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.4375f, 0f, 0.4f, 0.125f, 1.2103f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.3125f, 0.2961f, 0.4f, 0.125f, 0.4713f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.3125f, -0.2961f, 0.4f, 0.125f, 0.4713f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.3125f, 0.2961f, 0.4f, 0.125f, 0.4713f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.3125f, -0.2961f, 0.4f, 0.125f, 0.4713f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.1875f, 0.3924f, 0.4f, 0.125f, 0.3556f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.1875f, -0.3924f, 0.4f, 0.125f, 0.3556f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.1875f, 0.3924f, 0.4f, 0.125f, 0.3556f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.1875f, -0.3924f, 0.4f, 0.125f, 0.3556f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.0625f, 0.4314f, 0.4f, 0.125f, 0.3234f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.0625f, -0.4314f, 0.4f, 0.125f, 0.3234f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.0625f, 0.4314f, 0.4f, 0.125f, 0.3234f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.0625f, -0.4314f, 0.4f, 0.125f, 0.3234f)),
                // spokes + metal hub
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleSpoke", box(0f, 0.3125f, 0f, 0.3f, 0.125f, 1.0091f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleSpoke", box(0f, -0.3125f, 0f, 0.3f, 0.125f, 1.0091f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleSpoke", box(0f, 0.1875f, 0f, 0.3f, 0.125f, 1.6065f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleSpoke", box(0f, -0.1875f, 0f, 0.3f, 0.125f, 1.6065f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleMetal", box(0f, 0.0625f, 0f, 0.3f, 0.125f, 1.8336f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleMetal", box(0f, -0.0625f, 0f, 0.3f, 0.125f, 1.8336f)),
                // rear wheel, same layout
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.4375f, 0f, 0.4f, 0.125f, 1.2103f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.4375f, 0f, 0.4f, 0.125f, 1.2103f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.3125f, 0.2961f, 0.4f, 0.125f, 0.4713f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.3125f, -0.2961f, 0.4f, 0.125f, 0.4713f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.3125f, 0.2961f, 0.4f, 0.125f, 0.4713f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.3125f, -0.2961f, 0.4f, 0.125f, 0.4713f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.1875f, 0.3924f, 0.4f, 0.125f, 0.3556f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.1875f, -0.3924f, 0.4f, 0.125f, 0.3556f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.1875f, 0.3924f, 0.4f, 0.125f, 0.3556f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.1875f, -0.3924f, 0.4f, 0.125f, 0.3556f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.0625f, 0.4314f, 0.4f, 0.125f, 0.3234f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.0625f, -0.4314f, 0.4f, 0.125f, 0.3234f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.0625f, 0.4314f, 0.4f, 0.125f, 0.3234f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.0625f, -0.4314f, 0.4f, 0.125f, 0.3234f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleSpoke", box(0f, 0.3125f, 0f, 0.3f, 0.125f, 1.0091f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleSpoke", box(0f, -0.3125f, 0f, 0.3f, 0.125f, 1.0091f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleSpoke", box(0f, 0.1875f, 0f, 0.3f, 0.125f, 1.6065f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleSpoke", box(0f, -0.1875f, 0f, 0.3f, 0.125f, 1.6065f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleMetal", box(0f, 0.0625f, 0f, 0.3f, 0.125f, 1.8336f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleMetal", box(0f, -0.0625f, 0f, 0.3f, 0.125f, 1.8336f)),
                // frame: fork bars + head block + top cap
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.8f, 0.99f, 0.22f, 0.26f, 0.75f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.58f, 1.06f, 0.22f, 0.32f, 1.25f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.8f, 0.99f, 0.22f, 0.26f, 0.75f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.58f, 1.06f, 0.22f, 0.32f, 1.25f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 1.02f, 0.825f, 0.325f, 0.2f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleMetal", box(0f, 1.1f, 0.76f, 0.3f, 0.14f, 0.75f)),
                // front tube, built as a staircase of blocks
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.274f, 0.5989f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.39f, 0.62f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.506f, 0.6411f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.4908f, 0.6382f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.6f, 0.66f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.7092f, 0.6818f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.7109f, 0.6855f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.8491f, 0.7545f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.8608f, 0.7608f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.9592f, 0.8492f, 0.325f, 0.13f, 0.325f)),
                // down tube from the seat area to the bottom bracket
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.7485f, -0.2149f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.7008f, -0.1319f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.6531f, -0.0489f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.6054f, 0.0341f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.5577f, 0.117f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.51f, 0.2f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.4623f, 0.283f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.4146f, 0.3659f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.3669f, 0.4489f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.3192f, 0.5319f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.2715f, 0.6149f, 0.325f, 0.13f, 0.325f)),
                // top tube from the seat area to the head
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.735f, -0.2185f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.7591f, -0.13f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.7833f, -0.0415f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.8075f, 0.047f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.8317f, 0.1355f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.8558f, 0.224f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.88f, 0.3125f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.9042f, 0.401f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.9283f, 0.4895f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.9525f, 0.578f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 0.9767f, 0.6665f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 1.0009f, 0.755f, 0.325f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0f, 1.025f, 0.8435f, 0.325f, 0.13f, 0.325f)),
                // right rear stays: chain stay, then seat stay
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.2758f, 0.6206f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.2934f, 0.5343f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.3109f, 0.4481f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.3285f, 0.3618f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.3461f, 0.2756f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.3636f, 0.1894f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.3812f, 0.1031f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.3988f, 0.0169f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.4164f, -0.0694f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.4339f, -0.1556f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.4515f, -0.2418f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.4691f, -0.3281f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.4866f, -0.4143f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.5042f, -0.5006f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.7498f, -0.1885f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.6849f, -0.2643f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.62f, -0.34f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.5551f, -0.4157f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(0.115f, 0.4902f, -0.4915f, 0.22f, 0.13f, 0.325f)),
                // left rear stays, mirrored
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.2758f, 0.6206f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.2934f, 0.5343f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.3109f, 0.4481f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.3285f, 0.3618f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.3461f, 0.2756f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.3636f, 0.1894f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.3812f, 0.1031f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.3988f, 0.0169f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.4164f, -0.0694f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.4339f, -0.1556f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.4515f, -0.2418f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.4691f, -0.3281f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.4866f, -0.4143f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.5042f, -0.5006f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.7498f, -0.1885f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.6849f, -0.2643f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.62f, -0.34f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.5551f, -0.4157f, 0.22f, 0.13f, 0.325f)),
                VehiclePart("", ROOT_PARENT, "vehicleFrame", box(-0.115f, 0.4902f, -0.4915f, 0.22f, 0.13f, 0.325f)),
                // crank assembly + pedals under the feet
                VehiclePart(CRANK, ROOT_PARENT, "vehicleMetal", box(0f, 0f, 0f, 0.125f, 0.32f, 0.8f)),
                VehiclePart(CRANK, ROOT_PARENT, "vehicleMetal", box(0.16f, -0.088f, 0f, 0.225f, 0.176f, 0.225f)),
                VehiclePart(CRANK, ROOT_PARENT, "vehicleMetal", box(0.16f, -0.176f, 0.0905f, 0.225f, 0.09f, 0.4525f)),
                VehiclePart(CRANK, ROOT_PARENT, "vehicleMetal", box(-0.16f, -0.088f, 0f, 0.225f, 0.176f, 0.225f)),
                VehiclePart(CRANK, ROOT_PARENT, "vehicleMetal", box(-0.16f, -0.176f, 0.0905f, 0.225f, 0.09f, 0.4525f)),
                VehiclePart("", "leg-left", "vehiclePedal", box(0f, -1.059f, 0.06f, 0.8f, 0.09f, 0.6f)),
                VehiclePart("", "leg-right", "vehiclePedal", box(0f, -1.059f, 0.06f, 0.8f, 0.09f, 0.6f)),
                // saddle
                VehiclePart("", ROOT_PARENT, "vehicleTire", box(0f, 0.71500003f, -0.06f, 1.0f, 0.17f, 1.65f)),
                // handlebar + grips
                VehiclePart("", ROOT_PARENT, "vehicleMetal", box(0f, 1.0865f, 0.72f, 4.0f, 0.13f, 0.3f)),
                VehiclePart("", ROOT_PARENT, "vehicleGrip", box(0.675f, 1.0865f, 0.72f, 0.6f, 0.2f, 0.44f)),
                VehiclePart("", ROOT_PARENT, "vehicleGrip", box(-0.675f, 1.0865f, 0.72f, 0.6f, 0.2f, 0.44f)),
            ),
        ),

        // ---------------- Scooter ----------------
        VehicleSpec(
            "vehicle_scooter", "static",
            // lift, leg bias, arm bias, wheel radius
            SCOOTER_LIFT_Y, 0f, SCOOTER_ARM_BIAS_DEG, SCOOTER_WHEEL_R,
            listOf(
                VehiclePivot(WHEEL_FRONT, 0f, -0.11f, 0.62f),
                VehiclePivot(WHEEL_REAR, 0f, -0.11f, -0.62f),
            ),
            listOf(
                // wheels: tire rows, spokes, hub — front, then rear
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.14875f, 0f, 0.28f, 0.0425f, 0.4115f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.14875f, 0f, 0.28f, 0.0425f, 0.4115f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.10625f, 0.0942f, 0.28f, 0.0425f, 0.1923f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.10625f, -0.0942f, 0.28f, 0.0425f, 0.1923f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.10625f, 0.0942f, 0.28f, 0.0425f, 0.1923f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.10625f, -0.0942f, 0.28f, 0.0425f, 0.1923f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.06375f, 0.1296f, 0.28f, 0.0425f, 0.1398f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.06375f, -0.1296f, 0.28f, 0.0425f, 0.1398f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.06375f, 0.1296f, 0.28f, 0.0425f, 0.1398f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.06375f, -0.1296f, 0.28f, 0.0425f, 0.1398f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.021249995f, 0.1434f, 0.28f, 0.0425f, 0.1264f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, 0.021249995f, -0.1434f, 0.28f, 0.0425f, 0.1264f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.021249995f, 0.1434f, 0.28f, 0.0425f, 0.1264f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleTire", box(0f, -0.021249995f, -0.1434f, 0.28f, 0.0425f, 0.1264f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleSpoke", box(0f, 0.10625f, 0f, 0.21f, 0.0425f, 0.2789f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleSpoke", box(0f, -0.10625f, 0f, 0.21f, 0.0425f, 0.2789f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleSpoke", box(0f, 0.06375f, 0f, 0.21f, 0.0425f, 0.5083f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleSpoke", box(0f, -0.06375f, 0f, 0.21f, 0.0425f, 0.5083f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleMetal", box(0f, 0.021249995f, 0f, 0.21f, 0.0425f, 0.5905f)),
                VehiclePart(WHEEL_FRONT, ROOT_PARENT, "vehicleMetal", box(0f, -0.021249995f, 0f, 0.21f, 0.0425f, 0.5905f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.14875f, 0f, 0.28f, 0.0425f, 0.4115f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.14875f, 0f, 0.28f, 0.0425f, 0.4115f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.10625f, 0.0942f, 0.28f, 0.0425f, 0.1923f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.10625f, -0.0942f, 0.28f, 0.0425f, 0.1923f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.10625f, 0.0942f, 0.28f, 0.0425f, 0.1923f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.10625f, -0.0942f, 0.28f, 0.0425f, 0.1923f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.06375f, 0.1296f, 0.28f, 0.0425f, 0.1398f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.06375f, -0.1296f, 0.28f, 0.0425f, 0.1398f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.06375f, 0.1296f, 0.28f, 0.0425f, 0.1398f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.06375f, -0.1296f, 0.28f, 0.0425f, 0.1398f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.021249995f, 0.1434f, 0.28f, 0.0425f, 0.1264f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, 0.021249995f, -0.1434f, 0.28f, 0.0425f, 0.1264f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.021249995f, 0.1434f, 0.28f, 0.0425f, 0.1264f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleTire", box(0f, -0.021249995f, -0.1434f, 0.28f, 0.0425f, 0.1264f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleSpoke", box(0f, 0.10625f, 0f, 0.21f, 0.0425f, 0.2789f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleSpoke", box(0f, -0.10625f, 0f, 0.21f, 0.0425f, 0.2789f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleSpoke", box(0f, 0.06375f, 0f, 0.21f, 0.0425f, 0.5083f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleSpoke", box(0f, -0.06375f, 0f, 0.21f, 0.0425f, 0.5083f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleMetal", box(0f, 0.021249995f, 0f, 0.21f, 0.0425f, 0.5905f)),
                VehiclePart(WHEEL_REAR, ROOT_PARENT, "vehicleMetal", box(0f, -0.021249995f, 0f, 0.21f, 0.0425f, 0.5905f)),
                // deck plate + rims
                VehiclePart("", ROOT_PARENT, "vehicleDeck", box(0f, -0.089f, 0f, 2.15f, 0.15f, 2.125f)),
                VehiclePart("", ROOT_PARENT, "vehicleRim", box(0.405f, -0.069f, 0f, 0.25f, 0.17f, 2.125f)),
                VehiclePart("", ROOT_PARENT, "vehicleRim", box(-0.405f, -0.069f, 0f, 0.25f, 0.17f, 2.125f)),
                VehiclePart("", ROOT_PARENT, "vehicleRim", box(0f, -0.069f, 0.4f, 2.15f, 0.17f, 0.25f)),
                VehiclePart("", ROOT_PARENT, "vehicleRim", box(0f, -0.069f, -0.4f, 2.15f, 0.17f, 0.25f)),
                // stem + top plate + front fork
                VehiclePart("", ROOT_PARENT, "vehicleMetal", box(0f, 0.4675f, 0.37f, 0.4f, 1.035f, 0.4f)),
                VehiclePart("", ROOT_PARENT, "vehicleMetal", box(0f, 0.97f, 0.485f, 0.4f, 0.16f, 0.8f)),
                VehiclePart("", ROOT_PARENT, "vehicleMetal", box(0.11f, 0.1f, 0.6f, 0.3f, 0.34f, 0.3f)),
                VehiclePart("", ROOT_PARENT, "vehicleMetal", box(-0.11f, 0.1f, 0.6f, 0.3f, 0.34f, 0.3f)),
                // rear brackets
                VehiclePart("", ROOT_PARENT, "vehicleMetal", box(0.11f, 0.06f, -0.56f, 0.3f, 0.2f, 0.45f)),
                VehiclePart("", ROOT_PARENT, "vehicleMetal", box(-0.11f, 0.06f, -0.56f, 0.3f, 0.2f, 0.45f)),
                // handlebar + grips
                VehiclePart("", ROOT_PARENT, "vehicleMetal", box(0f, 1.017f, 0.6f, 4.0f, 0.13f, 0.3f)),
                VehiclePart("", ROOT_PARENT, "vehicleGrip", box(0.675f, 1.017f, 0.6f, 0.6f, 0.2f, 0.44f)),
                VehiclePart("", ROOT_PARENT, "vehicleGrip", box(-0.675f, 1.017f, 0.6f, 0.6f, 0.2f, 0.44f)),
            ),
        ),
    )

    /**
     * A when with no else compiles only while its branches cover every TravelMode value, so a new
     * mode requires a branch here.
     */
    fun forMode(mode: TravelMode): VehicleSpec? = when (mode) {
        // Walking uses no vehicle, and null is the only result that says so.
        TravelMode.FOOT -> null
        // first throws NoSuchElementException if no spec in all has this id, so the literal must
        // match the bike's id in all.
        TravelMode.BIKE -> all.first { it.id == "vehicle_bike" }
        // Same lookup for the scooter. A renamed id fails here at call time rather than returning
        // null.
        TravelMode.SCOOTER -> all.first { it.id == "vehicle_scooter" }
    }

    /**
     * Unlike forMode this returns null for an unknown id. With duplicate ids, the earlier spec in
     * all wins.
     */
    fun byId(id: String): VehicleSpec? = all.firstOrNull { it.id == id }

    /** The palette color of a part kind, or null if unknown. */
    fun color(kind: String): String? = palette[kind]
}

// Body-grid authoring helper with the default zone, hide and color.
private fun box(cx: Float, cy: Float, cz: Float, sx: Float, sy: Float, sz: Float) =
    BlockyProps.box(cx, cy, cz, sx, sy, sz)
