/*
 * Runs one three-lap race on an M3G track as a full-screen MIDP canvas. init loads the cars,
 * textures, strings and the track's boundary, rival-path and warning-point lists, then places car
 * and camera at the level's start. Each paint call advances one frame: lap checks, a provisional
 * move tested against the current segment's two road edges, rival path following and contact,
 * damage or sliding, speed, steering and camera follow, then the 3D render and the HUD. The key
 * handlers only change fields that the next paint reads. Level, car choice and settings come from
 * the Formula and GameSettings singletons.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * World coordinates put the ground in the X-Y plane with Z up. Headings such as carA are degrees
 * measured from +X toward +Y, so heading h moves the car by (speed·cos h, speed·sin h) per frame.
 * The camera is first turned 90 degrees about X, which makes its local Y axis the world up axis,
 * so every camera yaw is a postRotate about (0, 1, 0), while the car groups yaw about (0, 0, 1).
 */
public final class RaceCanvas extends Canvas {
    /**
     * Rival's lap counter, starting at 1. A counted finish while it is below 3 adds a lap, and the
     * counted finish at 3 ends the rival's race.
     */
    int rivalLap = 1;
    /**
     * Set when the car enters the checkpoint circle of the current track and cleared when a finish
     * is counted, so each lap needs one checkpoint visit before the finish circle counts. The car
     * starts inside the finish circle with this flag false, so the start itself is not a lap.
     */
    boolean playerCheckpoint;
    /**
     * Same role as playerCheckpoint, tested against the rival's position.
     */
    boolean rivalCheckpoint;
    /**
     * Cleared by the first rival finish that comes before the player's race has ended. The results
     * box shows first place only while it is still true.
     */
    boolean playerFirst = true;
    /**
     * Cleared by a rival finish that comes while playerFirst is already false, which selects the
     * third-place image instead of the second.
     */
    boolean playerSecond = true;
    // damage state per part: {level, x offset, y offset}
    int[][] damageParts = {{0, 1, 7}, {0, 1, 30}, {0, 15, 30}, {0, 15, 7}, {0, 3, 2}};
    /**
     * Damage strips cut in init: entries 0 and 1 are the two 2-pixel columns of 2.png, entries 2
     * and 3 the two 2-pixel rows of 1.png.
     */
    Image[] damageImgs = new Image[4];
    /**
     * Place images for first, second and third, drawn on the results box.
     */
    Image[] placeImg = new Image[3];
    /**
     * Six 3-pixel-wide slices of speed_in.png: five from its left edge and one from its right
     * edge, picked per bar through rpmBarColors.
     */
    Image[] rpmBarImgs = new Image[6];
    /**
     * Fifteen 7-pixel glyphs of font_1.png. Entries 0 to 9 are indexed directly by digit values
     * from the timer arrays, and 10 to 14 are the extra glyphs the HUD draws between them.
     */
    Image[] fontImg = new Image[15];
    /**
     * Seven 12-pixel slices of speed_g.png, indexed by carGear - 1.
     */
    Image[] gearImgs = new Image[7];
    /**
     * Ten digit images of different widths, cut one after another from speed_c.png using
     * speedDigitWidths.
     */
    Image[] speedDigitImgs = new Image[10];
    /**
     * Frame drawn behind the lamps during the start countdown.
     */
    Image startLightsImg;
    /**
     * Drawn first at the damage position, with the damage strips on top of it.
     */
    Image damage1Img;
    /**
     * The two 7-pixel columns of Colors.png. The countdown shows the first in all five lamps for
     * one phase and the second for the next.
     */
    Image firstLightImg;
    Image secondLightImg;
    /**
     * Maps each of the up to 11 tachometer bars to an rpmBarImgs slice, so higher bars use later
     * slices. Its length caps the bar count at 11.
     */
    int[] rpmBarColors = {0, 0, 0, 1, 2, 3, 4, 4, 4, 5, 5};
    /**
     * Pixel widths of digits 0 to 9 in speed_c.png. init cuts each slice at the running sum of the
     * earlier widths, so digit 2 starts at x = 8 + 4 = 12.
     */
    int[] speedDigitWidths = {8, 4, 8, 7, 8, 8, 8, 6, 8, 8};
    /**
     * Per-gear speed offset in the RPM formula carRPM = 100 + gearRpmFactor[g - 1] * (shown speed
     * - g * gearSpeedStep[g - 1]). For carSpeed 5 the shown speed is 200 and the gear is 4, so
     * carRPM = 100 + 20 * (200 - 4 * 40) = 900.
     */
    float[] gearSpeedStep = {1.0F, 50.0F, 43.0F, 40.0F, 38.0F, 36.0F, 30.0F};
    /**
     * Per-gear multiplier of the speed above the gear's offset in the same RPM formula. Entry g -
     * 1 belongs to gear g.
     */
    float[] gearRpmFactor = {7.0F, 20.0F, 20.0F, 20.0F, 20.0F, 20.0F, 14.0F};
    /**
     * Height by which the in-car view lowers carZ and heightCar. Every exit from that view adds
     * the same amount back.
     */
    float inCarDrop = 0.5F;
    /**
     * Top-left of the speedometer image before the HUD's translate(-48, -48), so it lands at (76,
     * 140) on screen.
     */
    int tachometerX = 124;
    int tachometerY = 188;
    /**
     * Vertical shift added to the pause and results boxes.
     */
    int menuOffsetY;
    /**
     * Toggled between 0 and 1 by the up and down keys once the race has ended.
     */
    int resultPage;
    /**
     * Rival group transform captured at the end of init, after its scale and first translation.
     * placeRival restores it first, so repeated placements do not stack rotations.
     */
    Transform rivalStartTransform = new Transform();
    /**
     * Time of the last edge hit that added damage, in milliseconds cast to int. A new hit adds
     * damage only when more than 1000 ms have passed since then.
     */
    int lastHitTime;
    /**
     * Weight of the sideways slide term in the car's motion at high speed.
     */
    float gripFactor;
    Mesh rivalBody;
    /**
     * Five arch meshes, loaded and placed only on level 1.
     */
    Mesh[] arcs;
    /**
     * True while the camera sits inside the car. The body and wheels are then hidden, the cockpit
     * image is drawn, and only the speed digits remain of the instruments.
     */
    boolean inCarView;
    /**
     * Set when the damage levels add up to 10. paint then pauses and stops the race and opens the
     * pause box with the wreck menu.
     */
    boolean carWrecked;
    Image menuBackImg;
    Image inCarImg;
    Image steeringImg;
    Image winnerImg;
    /**
     * Frames spent in the pause box. It is reset whenever the pause key is pressed.
     */
    int pauseTicks;
    /**
     * World that paint renders. init replaces the empty one made in the constructor with the
     * level's loaded World.
     */
    World track;
    World arcWorld;
    /**
     * Intro camera angle in degrees. It starts at 2 and grows by a tenth of itself each intro
     * frame.
     */
    float introAngle;
    /**
     * Sum of the yaw degrees applied to the camera by the postRotate calls in paint.
     */
    float cameraYaw;
    /**
     * Offset added to carA wherever the camera is placed. Switching between forward and reverse
     * adds 180 to carA and takes 180 from this value, so carA + intRotation, and with it the
     * camera's side of the car, stays the same.
     */
    float intRotation;
    float slideCos;
    float bodyTilt;
    float slideLength;
    float pitch;
    float turnDirX;
    /**
     * Heading unit vector stored when a steering key goes down and zeroed when it is released. The
     * slide term pushes the car along it.
     */
    float turnDirY;
    /**
     * Roll of carBodyGroup in degrees. It builds up while steering and unwinds by up to 4 degrees
     * a frame once both steering keys are up.
     */
    float bodyRoll;
    /**
     * Index into discTextures shown on the brake discs. It steps 0, 1, 2, 3, 0 on every frame with
     * nonzero speed.
     */
    int discFrame;
    /**
     * Milliseconds since the start lights went out, minus the time spent paused.
     */
    int raceTime;
    /**
     * Player's current lap, 1 to 3. The counted finish on lap 3 ends the race.
     */
    int lap;
    /**
     * Fastest finished lap in milliseconds. The first lap sets it outright, and later laps replace
     * it only when faster.
     */
    int bestLap;
    /**
     * Value of raceTime when the current lap began. The lap clock shows raceTime - lapStart.
     */
    int lapStart;
    /**
     * Duration of the most recently finished lap in milliseconds.
     */
    int lastLapTime;
    /**
     * Frames per second from the time since the previous frame, computed only while musicOn is
     * set.
     */
    int fps;
    /**
     * Selected row of the pause box. The normal box cycles 0 to 3, the wreck box with retry cycles
     * 1 and 2, and the wreck box without retry forces 2.
     */
    int menuItem;
    int currentTimeMillis;
    /**
     * Milliseconds spent paused since the start, subtracted from the race clock.
     */
    int pausedTime;
    /**
     * Time the current pause began. Resuming adds pauseEnd - pauseStart to pausedTime.
     */
    int pauseStart;
    int pauseEnd;
    /**
     * Graphics3D singleton that paint binds to the canvas Graphics for each 3D render.
     */
    private Graphics3D g3d;
    private Light light;
    /**
     * Background holding the level's fill color and the image built from the track's t1p.png.
     */
    private Background background;
    private Camera camera;
    int boostLevel;
    int boostDecayTicks;
    /**
     * Time at the end of the previous paint, used for the fps figure.
     */
    int lastFrameTime;
    /**
     * Time at which the start lights went out. raceTime counts from here.
     */
    int startTime;
    /**
     * Counter that cycles 0, 1, 2 while slowOnHit is set.
     */
    int speedMeterD;
    /**
     * Gear shown on the HUD, derived from the speed each frame. The gear tables need it between 1
     * and 7.
     */
    int carGear;
    int shiftRpm;
    int gearCount;
    /**
     * Engine RPM value derived from speed and gear each frame. It sets the number of tachometer
     * bars and needleAngle.
     */
    int carRPM;
    /**
     * Distance moved per frame in world units; the HUD shows it multiplied by 40, so 5 reads 200.
     * Every decrease in paint is followed by a clamp at 0, and reverse driving turns carA by 180
     * degrees instead of using a negative speed.
     */
    float carSpeed;
    /**
     * Cosine and sine of carA + carTurn, the direction the car moves this frame.
     */
    double modifCos;
    double modifSin;
    /**
     * Cosine and sine of carA alone, the direction the body points, used for the wrong-way, edge,
     * push and progress tests.
     */
    double modifCosA;
    double modifSinA;
    /**
     * Peak of the acceleration curve in accelerationAt.
     */
    float accel;
    /**
     * Speed added per frame while accelerating. paint resets it from accelerationAt each frame, so
     * it shrinks as speed nears maxSpeed.
     */
    float startAccel;
    /**
     * Forward speed cap while accelerating. Reverse driving is capped at 0.5 instead.
     */
    float maxSpeed;
    /**
     * Car position in world units. paint moves it by carSpeed along modifCos and modifSin.
     */
    float carX;
    float carY;
    /**
     * Camera height. The car groups sit at carZ - heightCar.
     */
    float carZ;
    /**
     * Car heading in degrees.
     */
    float carA;
    /**
     * +1 or -1, set by the steering key that went down last. In forward driving the left key gives
     * +1, which grows carTurn and so carA.
     */
    float steerDir;
    /**
     * Heading change per frame in degrees, added to carA on each moving frame. Wheels 1 and 2 are
     * drawn steered by seven times this value.
     */
    float carTurn;
    /**
     * Degrees by which the camera's yaw trails the car's heading. Each car turn adds to it, and
     * the follow code turns the camera to take it back toward 0.
     */
    float camLag;
    /**
     * Horizontal distance from camera to car. The camera sits at carX - camPosZ·cos(angle), carY -
     * camPosZ·sin(angle) for the angle in use.
     */
    float camPosZ;
    /**
     * Extra distance added to the base camera distance.
     */
    float camDistExtra;
    /**
     * Height subtracted from carZ to place the car groups below the camera.
     */
    float heightCar;
    /**
     * Yaw step of plus or minus 5 degrees applied each frame while camSnapping is set.
     */
    float camSnap;
    /**
     * carRPM / 42 in integer division.
     */
    float needleAngle;
    float[] camPos;
    /**
     * True while driving backwards. Entering or leaving it turns carA by 180 degrees and swaps the
     * meaning of the steering keys and of up and down.
     */
    boolean carReverse;
    boolean rivalFinished;
    /**
     * Recomputed every frame as the opposite of paused. Only while it is true does the driving
     * block run.
     */
    boolean canDrive;
    boolean wheelSkid;
    /**
     * False while the key that gives steerDir -1 is held: the right key forward, the left key in
     * reverse.
     */
    boolean rightIdle;
    /**
     * False while the key that gives steerDir +1 is held: the left key forward, the right key in
     * reverse. With both idle flags true, paint unwinds the steering and the body roll.
     */
    boolean leftIdle;
    boolean boosting;
    /**
     * True until the first frame, which clears the whole canvas once before drawing.
     */
    boolean needsRepaint;
    /**
     * Set while the brake key is held, and on every frame after the finish so the car stops.
     */
    boolean braking;
    /**
     * Once set by the accelerate key, it stays on after that key is released. Only pressing the
     * brake clears it, and releasing the brake sets it again while the car moves.
     */
    boolean accelerating;
    boolean slowOnHit;
    /**
     * Starts true and is cleared by the first accelerate press that takes effect.
     */
    boolean standing;
    boolean collided;
    /**
     * Set while steering in the same sense as carTurn. When the opposite key is then held, it
     * triggers a camera snap.
     */
    boolean turningHeld;
    /**
     * While set, the camera yaws by camSnap each frame instead of following carTurn.
     */
    boolean camSnapping;
    /**
     * World loaded from the car model. Its body, wheel and disc meshes are moved into
     * carBodyGroup.
     */
    World carWorld;
    Mesh reverseMesh;
    /**
     * Textured body mesh of the player car.
     */
    Mesh carBody;
    /**
     * Four wheel meshes of the player car. Wheels 1 and 2 are re-oriented every frame to show the
     * steering.
     */
    Mesh[] wheels;
    /**
     * Brake disc meshes. Only entries 0 and 2 are loaded, so every loop over them steps by 2.
     */
    Mesh[] brakeDiscs;
    /**
     * Appearance reference reused while texturing the player and rival bodies.
     */
    Appearance bodyAppearance;
    /**
     * Alpha-blended appearance shared by both discs. Its texture is swapped every moving frame to
     * spin them.
     */
    Appearance discAppearance;
    Texture2D texture;
    /**
     * Texture objects reused for each body texture load.
     */
    Image2D image2D;
    int[] speedDigits;
    /**
     * The disc image turned by 0, 90, 180 and 270 degrees, cycled through discFrame.
     */
    Texture2D[] discTextures;
    /**
     * Image2D slots for the background; slot 0 is used while building it.
     */
    Image2D[] bgImages;
    Image[] countdownImgs;
    /**
     * Source image of the four disc textures.
     */
    Image discImg;
    Image bgImg;
    /**
     * Image reused for decoded PNGs in init.
     */
    Image tmpImg;
    /**
     * 128 by 96 image that t1p.png is first drawn into.
     */
    Image bgBuffer;
    /**
     * Speedometer frame drawn under the tachometer bars.
     */
    Image speedometerImg;
    /**
     * Image reused while loading the blick1 to blick4 pixel arrays.
     */
    Image blickImg;
    /**
     * Turn arrows and the wrong-way image, all drawn centred at y 30.
     */
    Image leftImg;
    Image rightImg;
    Image wrongWayImg;
    /**
     * Graphics of menuBackImg, used once to fill its rounded shape.
     */
    Graphics menuGraphics;
    Graphics bufferGraphics;
    Graphics bgGraphics;
    /**
     * Carries the player car's position, heading and 0.04 scale. Its child carBodyGroup carries
     * the body roll.
     */
    Group carGroup;
    Group carBodyGroup;
    /**
     * Rival car meshes, filled only in a championship.
     */
    Group rivalGroup;
    Group extraGroup;
    /**
     * Strings from the language file, split at '_'. The pause and results overlays index them.
     */
    String[] texts;
    /**
     * Race clock digits: minutes tens and units, seconds tens and units, then tenths and
     * hundredths of a second.
     */
    int[] timeDigits;
    /**
     * Best lap digits in the same layout as timeDigits.
     */
    int[] bestDigits;
    /**
     * The race clock digits in drawing order; slots 2 and 5 hold 113 and are not drawn.
     */
    int[] totalDigits;
    /**
     * Current lap clock digits; entries 0 to 5 are used.
     */
    int[] lapDigits;
    int[] fpsDigits;
    /**
     * ARGB pixels of blick1.png with the alpha byte ANDed with 0xEE. blick2 to blick4 use 0xAA, so
     * their pixels are at most two thirds opaque.
     */
    int[] blick1;
    int[] blick2;
    int[] blick3;
    int[] blick4;
    /**
     * 122 by 95 ARGB pixels, all 0x99000000, a translucent black that drawRGB with alpha lays
     * under the pause and results boxes.
     */
    int[] imgData;
    /**
     * Per-track arrays indexed by trackNum; only the current level's entry is allocated and
     * filled. trackX/trackY and trackX2/trackY2 are the two road boundaries: point i of each pair
     * forms cross line i, and segment i lies between cross lines i and i + 1.
     */
    int[][] trackX;
    int[][] trackY;
    int[][] trackX2;
    int[][] trackY2;
    /**
     * Waypoints of the rival's path.
     */
    int[][] pathX;
    int[][] pathY;
    /**
     * Per-waypoint turn length. 0 means the rival drives straight to that waypoint; a nonzero
     * value makes it curve through that point toward the one after. paint overwrites a nonzero
     * entry with the frame count of the turn.
     */
    int[][] pathSteps;
    /**
     * Warning points along the track. wall2 holds a signed value per point whose sign picks the
     * left or right arrow.
     */
    int[][] wall1X;
    int[][] wall1Y;
    int[][] wall2;
    /**
     * Index of the cross line at the start of the car's current segment.
     */
    int trkSegment;
    /**
     * Nearest boundary points and their squared distances, found at the start.
     */
    int nearestEdge2;
    int nearestEdge1;
    int nearestDist1;
    int nearestDist2;
    /**
     * Frames since the finish; zero only on the first finish frame.
     */
    int finishTicks;
    /**
     * level - 1, the index into the per-track arrays.
     */
    int trackNum;
    /**
     * Decreases by 6 per frame after the finish. The camera angle uses it to orbit the car.
     */
    int finishAngle;
    /**
     * Pre-race rev value: it rises by 700 per frame while revving, up to 8000 or a little past it,
     * and falls back when the key is released.
     */
    int startRevs;
    /**
     * The two road edges of the current segment as vectors from the car's integer position: the
     * first index picks the edge, the second its two endpoints. The endpoint order is chosen per
     * driving direction so that crossOuter and crossInner are both non-negative while the car is
     * between the edges.
     */
    int[][] edgeX;
    int[][] edgeY;
    /**
     * Neighbours of trkSegment with wraparound: for segment 0 the previous index is the last one.
     */
    int trkSegmentNext;
    int trkSegmentPrev;
    /**
     * Index of the waypoint the rival left last. rivalNext and rivalPrev are the waypoints ahead
     * in the forward and backward race directions.
     */
    int rivalSegment;
    int rivalNext;
    /**
     * Waypoint two ahead, the far end of a turn; rivalPrev2 is the same going backward.
     */
    int rivalNext2;
    int rivalPrev;
    int rivalPrev2;
    /**
     * Distance to a waypoint truncated to int, also reused for the turn length.
     */
    int rivalStep;
    /**
     * Frames counted since the start. The lights show from frame 21, and the race starts at frame
     * 100.
     */
    int countdown;
    /**
     * Frame number within the rival's current turn, from 1 up to its pathSteps entry.
     */
    int turnNum;
    /**
     * Current warning point; wallNext and wallPrev are its neighbours with wraparound.
     */
    int wallIndex;
    int wallNext;
    int wallPrev;
    /**
     * Cross products telling on which side of each road edge the car is; both are non-negative on
     * the road.
     */
    int crossInner;
    int crossOuter;
    /**
     * Set by the up key before the start, driving startRevs.
     */
    boolean revving;
    /**
     * Set by the pause key or a wreck and cleared by resuming. While set, driving stops and the
     * pause box is drawn.
     */
    boolean paused;
    /**
     * Set at the finish so the best lap digits keep updating after the clock stops.
     */
    boolean showBest;
    /**
     * Set once the player's last finish is counted. From then on edge hits are ignored, braking is
     * forced and the results box is drawn.
     */
    boolean raceEnded;
    /**
     * True until countdown reaches 100.
     */
    boolean countdownActive;
    /**
     * Direction the car faces this frame relative to the segment order: true when it points toward
     * higher indices.
     */
    boolean trkDir2;
    /**
     * Race direction, fixed at the start from the first trkDir2. wrongWay is set whenever trkDir2
     * differs from it.
     */
    boolean trkDir;
    /**
     * True while the rival runs a turn through a waypoint with a nonzero pathSteps entry.
     */
    boolean turning;
    boolean rivalHit;
    boolean edgeReset;
    /**
     * Set on frames where the tested position is outside the edges; the off-road code then takes
     * the provisional move back itself.
     */
    boolean offRoad;
    /**
     * Set after the one-time push back off an edge and cleared once back on the road.
     */
    boolean pushedBack;
    /**
     * True when the car's heading runs against the race direction. It hides the turn arrows and
     * shows the cross image.
     */
    boolean wrongWay;
    /**
     * Arrow flags for the current warning point while it is within 100 units.
     */
    boolean turnRight;
    boolean turnLeft;
    /**
     * Set when an edge hit turned the car along the edge instead of stopping it.
     */
    boolean slid;
    /**
     * True while the race clock runs: between the start lights and the finish, outside pauses.
     */
    boolean raceRunning;
    float[] rivalOrientation;
    /**
     * Car group orientation, read on the first frame.
     */
    float[] carOrientation;
    /**
     * Rival position, read from rivalGroup and written back after each move.
     */
    float[] rivalPos;
    /**
     * One-unit vector along the player's heading, used to shove the rival on contact.
     */
    float[] pushVec;
    /**
     * Row-major 4x4 matrix reused for the rival's yaw rotations.
     */
    float[] matrixM;
    /**
     * Transforms reused for composing the rival's rotation.
     */
    Transform transform;
    Transform modifTransform;
    /**
     * How far the finish camera has dropped and closed in, up to 0.4.
     */
    float finishCamDrop;
    /**
     * Intro frame counter: 30 down to 0 for the fly-in, then 0 down to -60 for the swing to behind
     * the car.
     */
    float introTicks;
    /**
     * Cosine and sine of the signed angle from the rival's old heading to its new one, and the
     * product of their lengths used to normalize both.
     */
    float rotCos;
    float rotSin;
    float rotNorm;
    /**
     * Rival's new heading vector, compared with dirX/dirY to build each rotation.
     */
    float dirXA;
    float dirYA;
    float dirLen;
    /**
     * Rival's current heading vector, not normalized.
     */
    float dirX;
    float dirY;
    float correctAngle;
    /**
     * Distance between the player and the rival in the ground plane.
     */
    float rivalDistance;
    /**
     * Yaw given to the player car by a rear contact: +20, +50 when the car was stopped, or -20.
     */
    float bumpAngle;
    /**
     * Rival distance per frame. It grows by rivalAccel per frame while below rivalMaxSpeed.
     */
    float rivalSpeed;
    float projX;
    float projY;
    float edgeLenSq;
    float edgeDist;
    float edgeCos;
    float edgeLength;
    /**
     * Rival speed gain per frame and speed limit, set only in a championship.
     */
    float rivalAccel;
    float rivalMaxSpeed;
    /**
     * Accumulated progress along the warning points over the whole race.
     */
    float distanceTotal;
    float rivalDistanceTotal;
    /**
     * Progress on the current lap, reset to 0 at each counted finish.
     */
    float lapDistance;
    /**
     * Progress credited this frame; left unchanged when the warning segment has zero length.
     */
    float progressStep;
    /**
     * Length of the warning-point segment next to wallIndex.
     */
    float wallSegLen;
    /**
     * Speed held during a pause and restored when it ends.
     */
    float savedSpeed;
    /**
     * Cosine of the angle between the rival's heading and the vector from the rival to the player;
     * negative when the player is behind the rival.
     */
    float hitCos;
    /**
     * Stream and buffer reused for the resource reads in init.
     */
    InputStream in;
    byte[] data;

    /**
     * Creates the scene objects and the default race state, then calls init. Outside a
     * championship the level is set to 2 first, so init loads track 2 there. An exception from
     * init is printed and construction goes on with whatever was loaded.
     */
    public RaceCanvas() {
        gripFactor = 1.0F;
        arcs = new Mesh[5];
        carWrecked = false;
        track = new World();
        introAngle = 2.0F;
        lap = 1;
        bestLap = 0;
        lastLapTime = 1000;
        background = new Background();
        camera = new Camera();
        speedMeterD = 0;
        carGear = 1;
        shiftRpm = 300;
        gearCount = 6;
        carRPM = 700;
        carSpeed = 0.0F;
        carTurn = 0.0F;
        camLag = 0.0F;
        camPosZ = 3.5F;
        camDistExtra = 0.0F;
        heightCar = 2.05F;
        camPos = new float[3];
        rightIdle = true;
        leftIdle = true;
        needsRepaint = true;
        standing = true;
        turningHeld = false;
        wheels = new Mesh[4];
        brakeDiscs = new Mesh[4];
        speedDigits = new int[3];
        discTextures = new Texture2D[4];
        countdownImgs = new Image[4];
        carGroup = new Group();
        carBodyGroup = new Group();
        rivalGroup = new Group();
        extraGroup = new Group();
        // Room for 100 strings; init fills at most the first 50 after setting 1 to 50 to empty.
        texts = new String[100];
        timeDigits = new int[]{0, 0, 0, 0, 0, 0};
        bestDigits = new int[]{0, 0, 0, 0, 0, 0};
        totalDigits = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        lapDigits = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        fpsDigits = new int[]{0, 0, 6, 16, 19};
        // Three slots, one per track, of which init fills only the current level's.
        trackX = new int[3][];
        trackY = new int[3][];
        trackX2 = new int[3][];
        trackY2 = new int[3][];
        pathX = new int[3][];
        pathY = new int[3][];
        pathSteps = new int[3][];
        wall1X = new int[3][];
        wall1Y = new int[3][];
        wall2 = new int[3][];
        // Two edges of two endpoints each, rebuilt whenever the car changes segment or facing.
        edgeX = new int[2][2];
        edgeY = new int[2][2];
        countdownActive = true;
        rivalOrientation = new float[4];
        carOrientation = new float[4];
        rivalPos = new float[3];
        pushVec = new float[3];
        matrixM = new float[16];
        transform = new Transform();
        modifTransform = new Transform();
        // Intro fly-in length in frames; paint counts it down.
        introTicks = 30.0F;
        rivalSpeed = 0.0F;
        if (!Formula.getInstance().championship) {
            Formula.getInstance().level = 2;
        }
        // Full-screen mode is set before init, so getWidth and getHeight, used for the camera
        // aspect and the HUD, cover the whole display.
        setFullScreenMode(true);
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Seeds the frame timer so the first fps figure measures from construction.
        lastFrameTime = (int) System.currentTimeMillis();
        // The light is added after init because init replaces track with the loaded World; adding
        // it earlier would attach it to the discarded one.
        light = new Light();
        light.setColor(0xFFFFFF);
        light.setIntensity(1.9F);
        light.setMode(Light.AMBIENT);
        track.addChild(light);
    }

    /**
     * Loads models, textures, texts and track data, then places the car at the start.
     */
    private void init() throws Exception {
        // Graphics3D is a singleton; paint binds it to the canvas Graphics each frame.
        g3d = Graphics3D.getInstance();
        // Black rounded box used only for its size; its pixels are then replaced in imgData.
        menuBackImg = Image.createImage(122, 95);
        menuGraphics = menuBackImg.getGraphics();
        menuGraphics.setColor(0, 0, 0);
        menuGraphics.fillRoundRect(0, 0, 122, 95, 20, 20);
        imgData = new int[menuBackImg.getWidth() * menuBackImg.getHeight()];
        menuBackImg.getRGB(imgData, 0, menuBackImg.getWidth(), 0, 0, menuBackImg.getWidth(), menuBackImg.getHeight());
        // imgData is read from the image only to size it; every pixel is then overwritten with
        // translucent black.
        for (int i = 0; i < menuBackImg.getWidth() * menuBackImg.getHeight(); i++) {
            imgData[i] = 0x99000000;
        }
        // When unlockedAll is set, settings bytes 26 and 7 are overwritten before loading.
        if (Formula.getInstance().unlockedAll) {
            GameSettings.getInstance().data[26] = 1;
            GameSettings.getInstance().data[7] = 2;
        }
        try {
            inCarImg = Image.createImage("/res/incar.png");
            steeringImg = Image.createImage("/res/round.png");
            placeImg[0] = Image.createImage("/res/1st.png");
            placeImg[1] = Image.createImage("/res/2nd.png");
            placeImg[2] = Image.createImage("/res/3rd.png");
            // 55-degree vertical field of view, near plane 1 and far plane 100 world units, at the
            // canvas aspect ratio.
            camera.setPerspective(55.0F, (float) getWidth() / getHeight(), 1.0F, 100.0F);
            // Advanced after each loading stage.
            Formula.getInstance().loadProgress++;
            // Loader.load returns all root objects of the file; the first is taken as the World.
            carWorld = (World) Loader.load("/res/cars/renualt.m3g")[0];
            // Meshes are fetched by user ID from the model file.
            wheels[0] = (Mesh) carWorld.find(12);
            wheels[1] = (Mesh) carWorld.find(18);
            wheels[2] = (Mesh) carWorld.find(34);
            wheels[3] = (Mesh) carWorld.find(40);
            // Only two disc meshes exist, at indices 0 and 2; indices 1 and 3 stay null.
            brakeDiscs[0] = (Mesh) carWorld.find(50);
            brakeDiscs[2] = (Mesh) carWorld.find(62);
            // Alpha blending lets the transparent parts of the disc texture show through.
            for (int i = 0; i < 4; i += 2) {
                Appearance appearance = brakeDiscs[i].getAppearance(0);
                CompositingMode mode = new CompositingMode();
                mode.setBlending(CompositingMode.ALPHA);
                appearance.setCompositingMode(mode);
                brakeDiscs[i].setAppearance(0, appearance);
            }
            wheels[3].translate(0.0F, 8.0F, 0.0F);
            carBody = (Mesh) carWorld.find(28);
            in = getClass()
                    .getResourceAsStream("/res/cars/" + Formula.getInstance().carTextures[Formula.getInstance().currentcar]
                    + "_.png");
            data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            // the car texture files carry a 100-byte header before the PNG data
            tmpImg = Image.createImage(data, 100, data.length - 100);
            // An RGB Image2D, so the body texture has no alpha channel.
            image2D = new Image2D(Image2D.RGB, tmpImg);
            texture = new Texture2D(image2D);
            // The existing appearance keeps its material and only gains the new texture.
            bodyAppearance = carBody.getAppearance(0);
            bodyAppearance.setTexture(0, texture);
            carBody.setAppearance(0, bodyAppearance);
            Formula.getInstance().loadProgress++;
            // Meshes are detached from the loaded World first because an M3G node can have only
            // one parent, and addChild rejects a node that already has one.
            carWorld.removeChild(carBody);
            carWorld.removeChild(wheels[0]);
            carWorld.removeChild(wheels[1]);
            carWorld.removeChild(wheels[2]);
            carWorld.removeChild(wheels[3]);
            carWorld.removeChild(brakeDiscs[0]);
            carWorld.removeChild(brakeDiscs[2]);
            carBodyGroup.addChild(carBody);
            carBodyGroup.addChild(wheels[0]);
            carBodyGroup.addChild(wheels[1]);
            carBodyGroup.addChild(wheels[2]);
            carBodyGroup.addChild(wheels[3]);
            carBodyGroup.addChild(brakeDiscs[0]);
            carBodyGroup.addChild(brakeDiscs[2]);
            // carGroup carries position, heading and scale, and carBodyGroup inside it carries the
            // roll, so leaning the body does not move the car's track position.
            carGroup.addChild(carBodyGroup);
            // The rival car and its speeds exist only in a championship; elsewhere rivalGroup
            // stays empty.
            if (Formula.getInstance().championship) {
                World world = (World) Loader.load("/res/cars/ferrari.m3g")[0];
                Mesh[] meshes = new Mesh[4];
                meshes[0] = (Mesh) world.find(12);
                meshes[1] = (Mesh) world.find(18);
                meshes[2] = (Mesh) world.find(34);
                meshes[3] = (Mesh) world.find(40);
                meshes[2].translate(0.0F, 4.0F, 0.0F);
                rivalBody = (Mesh) world.find(28);
                in = getClass().getResourceAsStream("/res/cars/Ferrari-sm_.png");
                data = new byte[in.available()];
                new DataInputStream(in).readFully(data);
                in.close();
                tmpImg = Image.createImage(data, 100, data.length - 100);
                image2D = new Image2D(Image2D.RGB, tmpImg);
                texture = new Texture2D(image2D);
                bodyAppearance = rivalBody.getAppearance(0);
                bodyAppearance.setTexture(0, texture);
                rivalBody.setAppearance(0, bodyAppearance);
                world.removeChild(rivalBody);
                world.removeChild(meshes[0]);
                world.removeChild(meshes[1]);
                world.removeChild(meshes[2]);
                world.removeChild(meshes[3]);
                rivalGroup.addChild(rivalBody);
                rivalGroup.addChild(meshes[0]);
                rivalGroup.addChild(meshes[1]);
                rivalGroup.addChild(meshes[2]);
                rivalGroup.addChild(meshes[3]);
                // rivalSpeed grows by 0.24 per frame while below 2.7625, so it settles at 12 ×
                // 0.24 = 2.88 units per frame, about 115 on the player's speed scale.
                rivalMaxSpeed = 2.7625F;
                rivalAccel = 0.24F;
            }
            Formula.getInstance().loadProgress++;
            discImg = Image.createImage("/res/cars/disc-sm.png");
            // the disc texture turned by 0, 90, 180 and 270 degrees
            discTextures[0] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(discImg, 0, 0, discImg.getWidth(), discImg.getHeight(), Sprite.TRANS_NONE)));
            discTextures[1] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(discImg, 0, 0, discImg.getWidth(), discImg.getHeight(), Sprite.TRANS_ROT90)));
            discTextures[2] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(discImg, 0, 0, discImg.getWidth(), discImg.getHeight(), Sprite.TRANS_ROT180)));
            discTextures[3] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(discImg, 0, 0, discImg.getWidth(), discImg.getHeight(), Sprite.TRANS_ROT270)));
            // One blending mode is shared by both disc appearances.
            CompositingMode discMode = new CompositingMode();
            discMode.setBlending(CompositingMode.ALPHA);
            // Both discs share one appearance and start on the unrotated texture.
            for (int i = 0; i < 4; i += 2) {
                discAppearance = brakeDiscs[i].getAppearance(0);
                discAppearance.setCompositingMode(discMode);
                discAppearance.setTexture(0, discTextures[0]);
                brakeDiscs[i].setAppearance(0, discAppearance);
            }
            Formula.getInstance().loadProgress++;
            // Replaces the empty World from the constructor with the level's track model, for
            // example /res/tr2/tr2.m3g on level 2.
            track = (World) Loader.load("/res/tr" + Formula.getInstance().level + "/tr"
                    + Formula.getInstance().level + ".m3g")[0];
            // Some track appearances, fetched by user ID, get alpha blending per level.
            if (Formula.getInstance().level == 2) {
                CompositingMode mode = new CompositingMode();
                mode.setBlending(CompositingMode.ALPHA);
                ((Appearance) track.find(171)).setCompositingMode(mode);
            }
            if (Formula.getInstance().level == 3) {
                CompositingMode mode = new CompositingMode();
                mode.setBlending(CompositingMode.ALPHA);
                ((Appearance) track.find(51)).setCompositingMode(mode);
                ((Appearance) track.find(61)).setCompositingMode(mode);
            }
            if (Formula.getInstance().level == 1) {
                // The arch model is loaded once per arch, so each mesh comes from its own World
                // and has no other parent when it is added to the track.
                for (int i = 0; i < 5; i++) {
                    arcWorld = (World) Loader.load("/res/arc.m3g")[0];
                    arcs[i] = (Mesh) arcWorld.find(12);
                    arcWorld.removeChild(arcs[i]);
                    track.addChild(arcs[i]);
                }
            }
            Formula.getInstance().loadProgress++;
            // Per-track arrays are indexed from 0, levels from 1.
            trackNum = Formula.getInstance().level - 1;
            // The camera, the car groups and the extra group become children of the track, so one
            // render call draws them all.
            track.addChild(camera);
            track.setActiveCamera(camera);
            track.addChild(carGroup);
            track.addChild(rivalGroup);
            track.addChild(extraGroup);
            bgImages = new Image2D[4];
            Formula.getInstance().loadProgress++;
            speedometerImg = Image.createImage("/res/speed.png");
            blickImg = Image.createImage("/res/blick1.png");
            blick1 = new int[blickImg.getWidth() * blickImg.getHeight()];
            blickImg.getRGB(blick1, 0, blickImg.getWidth(), 0, 0, blickImg.getWidth(), blickImg.getHeight());
            // Each pixel's alpha byte is ANDed with the mask while the RGB bytes are kept.
            for (int i = 0; i < blickImg.getWidth() * blickImg.getHeight(); i++) {
                blick1[i] = blick1[i] & 0xeeffffff;
            }
            blickImg = Image.createImage("/res/blick2.png");
            blick2 = new int[blickImg.getWidth() * blickImg.getHeight()];
            blickImg.getRGB(blick2, 0, blickImg.getWidth(), 0, 0, blickImg.getWidth(), blickImg.getHeight());
            for (int i = 0; i < blickImg.getWidth() * blickImg.getHeight(); i++) {
                blick2[i] = blick2[i] & 0xaaffffff;
            }
            blickImg = Image.createImage("/res/blick3.png");
            blick3 = new int[blickImg.getWidth() * blickImg.getHeight()];
            blickImg.getRGB(blick3, 0, blickImg.getWidth(), 0, 0, blickImg.getWidth(), blickImg.getHeight());
            for (int i = 0; i < blickImg.getWidth() * blickImg.getHeight(); i++) {
                blick3[i] = blick3[i] & 0xaaffffff;
            }
            blickImg = Image.createImage("/res/blick4.png");
            blick4 = new int[blickImg.getWidth() * blickImg.getHeight()];
            blickImg.getRGB(blick4, 0, blickImg.getWidth(), 0, 0, blickImg.getWidth(), blickImg.getHeight());
            for (int i = 0; i < blickImg.getWidth() * blickImg.getHeight(); i++) {
                blick4[i] = blick4[i] & 0xaaffffff;
            }
            in = getClass()
                    .getResourceAsStream("/text"
                    + Formula.getInstance().languageCodes[Formula.getInstance().languageIndex] + ".txt");
            data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            // texts are separated by '_'
            StringBuffer textBuffer = new StringBuffer(new String(data, "UTF-8"));
            // Parsing starts at index 1, so the file's first character never enters a string.
            int pos = 1;
            int count = 0;
            int start = 1;
            // Overwritten by the loop below once the first string is parsed.
            texts[0] = "" + textBuffer.charAt(1);
            for (int i = 1; i < 51; i++) {
                texts[i] = "";
            }
            // Stops at the end of the buffer or after 50 strings. Each pass scans to the next '_'
            // or to the last character, copies start up to but not including pos, then skips the
            // separator. For '_Ab_Cd_' this gives 'Ab' and 'Cd'; the file's last character is
            // never copied.
            while (pos != textBuffer.length() && count != 50) {
                for (; textBuffer.charAt(pos) != '_' && pos != textBuffer.length() - 1; pos++) {}
                char[] chars = new char[pos - start];
                textBuffer.getChars(start, pos, chars, 0);
                texts[count] = new String(chars);
                count++;
                pos++;
                start = pos;
            }
            // Array sizes per level. A track file with more values than these makes the parse
            // throw an index error, which the catch below prints, leaving the rest of the loading
            // undone.
            if (Formula.getInstance().level == 1) {
                trackX2[0] = new int[32];
                trackY2[0] = new int[32];
                trackX[0] = new int[32];
                trackY[0] = new int[32];
                pathX[0] = new int[42];
                pathY[0] = new int[42];
                pathSteps[0] = new int[42];
                wall1X[0] = new int[13];
                wall1Y[0] = new int[13];
                wall2[0] = new int[13];
            }
            if (Formula.getInstance().level == 2) {
                trackX2[1] = new int[39];
                trackY2[1] = new int[39];
                trackX[1] = new int[39];
                trackY[1] = new int[39];
                pathX[1] = new int[39];
                pathY[1] = new int[39];
                pathSteps[1] = new int[39];
                wall1X[1] = new int[12];
                wall1Y[1] = new int[12];
                wall2[1] = new int[12];
            }
            if (Formula.getInstance().level == 3) {
                trackX2[2] = new int[51];
                trackY2[2] = new int[51];
                trackX[2] = new int[51];
                trackY[2] = new int[51];
                pathX[2] = new int[42];
                pathY[2] = new int[42];
                pathSteps[2] = new int[42];
                wall1X[2] = new int[15];
                wall1Y[2] = new int[15];
                wall2[2] = new int[15];
            }
            in = getClass()
                    .getResourceAsStream("/tr" + Formula.getInstance().level + ".txt");
            data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            // track file: ten comma separated lists, each closed by ';'
            StringBuffer trackBuffer = new StringBuffer(new String(data, "UTF-8"));
            // Parsing starts at index 1, skipping the first character. Values are separated by ','
            // and each list ends at ';'; the value before ';' is stored, the loop breaks, and the
            // next list starts just past the ';'. For '#10,-5;7,8;' trackX2 gets 10 and -5 and
            // trackY2 gets 7 and 8. The lists come in the order trackX2, trackY2, trackX, trackY,
            // pathX, pathY, pathSteps, wall1X, wall1Y, wall2.
            int trackPos = 1;
            int x2Count = 0;
            int x2Start = 1;
            while (trackPos != trackBuffer.length() && trackBuffer.charAt(trackPos) != ';') {
                for (; trackBuffer.charAt(trackPos) != ',' && trackPos != trackBuffer.length() - 1 && trackBuffer.charAt(trackPos) != ';'; trackPos++) {}
                char[] chars = new char[trackPos - x2Start];
                trackBuffer.getChars(x2Start, trackPos, chars, 0);
                // Values are parsed as long and narrowed to int. Each list fills its array from
                // index 0, and later code walks each array by its allocated length, so a shorter
                // list leaves zeros at the end.
                trackX2[Formula.getInstance().level - 1][x2Count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(trackPos) == ';') {
                    break;
                }
                x2Count++;
                trackPos++;
                x2Start = trackPos;
            }
            int y2Count = 0;
            // Steps past the ';' that closed the previous list.
            trackPos++;
            int y2Start = trackPos;
            while (trackPos != trackBuffer.length() && trackBuffer.charAt(trackPos) != ';') {
                for (; trackBuffer.charAt(trackPos) != ',' && trackPos != trackBuffer.length() - 1 && trackBuffer.charAt(trackPos) != ';'; trackPos++) {}
                char[] chars = new char[trackPos - y2Start];
                trackBuffer.getChars(y2Start, trackPos, chars, 0);
                trackY2[Formula.getInstance().level - 1][y2Count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(trackPos) == ';') {
                    break;
                }
                y2Count++;
                trackPos++;
                y2Start = trackPos;
            }
            int xCount = 0;
            trackPos++;
            int xStart = trackPos;
            while (trackPos != trackBuffer.length() && trackBuffer.charAt(trackPos) != ';') {
                for (; trackBuffer.charAt(trackPos) != ',' && trackPos != trackBuffer.length() - 1 && trackBuffer.charAt(trackPos) != ';'; trackPos++) {}
                char[] chars = new char[trackPos - xStart];
                trackBuffer.getChars(xStart, trackPos, chars, 0);
                trackX[Formula.getInstance().level - 1][xCount] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(trackPos) == ';') {
                    break;
                }
                xCount++;
                trackPos++;
                xStart = trackPos;
            }
            int yCount = 0;
            trackPos++;
            int yStart = trackPos;
            while (trackPos != trackBuffer.length() && trackBuffer.charAt(trackPos) != ';') {
                for (; trackBuffer.charAt(trackPos) != ',' && trackPos != trackBuffer.length() - 1 && trackBuffer.charAt(trackPos) != ';'; trackPos++) {}
                char[] chars = new char[trackPos - yStart];
                trackBuffer.getChars(yStart, trackPos, chars, 0);
                trackY[Formula.getInstance().level - 1][yCount] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(trackPos) == ';') {
                    break;
                }
                yCount++;
                trackPos++;
                yStart = trackPos;
            }
            int pathXCount = 0;
            trackPos++;
            int pathXStart = trackPos;
            while (trackPos != trackBuffer.length() && trackBuffer.charAt(trackPos) != ';') {
                for (; trackBuffer.charAt(trackPos) != ',' && trackPos != trackBuffer.length() - 1 && trackBuffer.charAt(trackPos) != ';'; trackPos++) {}
                char[] chars = new char[trackPos - pathXStart];
                trackBuffer.getChars(pathXStart, trackPos, chars, 0);
                pathX[Formula.getInstance().level - 1][pathXCount] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(trackPos) == ';') {
                    break;
                }
                pathXCount++;
                trackPos++;
                pathXStart = trackPos;
            }
            int pathYCount = 0;
            trackPos++;
            int pathYStart = trackPos;
            while (trackPos != trackBuffer.length() && trackBuffer.charAt(trackPos) != ';') {
                for (; trackBuffer.charAt(trackPos) != ',' && trackPos != trackBuffer.length() - 1 && trackBuffer.charAt(trackPos) != ';'; trackPos++) {}
                char[] chars = new char[trackPos - pathYStart];
                trackBuffer.getChars(pathYStart, trackPos, chars, 0);
                pathY[Formula.getInstance().level - 1][pathYCount] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(trackPos) == ';') {
                    break;
                }
                pathYCount++;
                trackPos++;
                pathYStart = trackPos;
            }
            int stepsCount = 0;
            trackPos++;
            int stepsStart = trackPos;
            while (trackPos != trackBuffer.length() && trackBuffer.charAt(trackPos) != ';') {
                for (; trackBuffer.charAt(trackPos) != ',' && trackPos != trackBuffer.length() - 1 && trackBuffer.charAt(trackPos) != ';'; trackPos++) {}
                char[] chars = new char[trackPos - stepsStart];
                trackBuffer.getChars(stepsStart, trackPos, chars, 0);
                pathSteps[Formula.getInstance().level - 1][stepsCount] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(trackPos) == ';') {
                    break;
                }
                stepsCount++;
                trackPos++;
                stepsStart = trackPos;
            }
            int wallXCount = 0;
            trackPos++;
            int wallXStart = trackPos;
            while (trackPos != trackBuffer.length() && trackBuffer.charAt(trackPos) != ';') {
                for (; trackBuffer.charAt(trackPos) != ',' && trackPos != trackBuffer.length() - 1 && trackBuffer.charAt(trackPos) != ';'; trackPos++) {}
                char[] chars = new char[trackPos - wallXStart];
                trackBuffer.getChars(wallXStart, trackPos, chars, 0);
                wall1X[Formula.getInstance().level - 1][wallXCount] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(trackPos) == ';') {
                    break;
                }
                wallXCount++;
                trackPos++;
                wallXStart = trackPos;
            }
            int wallYCount = 0;
            trackPos++;
            int wallYStart = trackPos;
            while (trackPos != trackBuffer.length() && trackBuffer.charAt(trackPos) != ';') {
                for (; trackBuffer.charAt(trackPos) != ',' && trackPos != trackBuffer.length() - 1 && trackBuffer.charAt(trackPos) != ';'; trackPos++) {}
                char[] chars = new char[trackPos - wallYStart];
                trackBuffer.getChars(wallYStart, trackPos, chars, 0);
                wall1Y[Formula.getInstance().level - 1][wallYCount] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(trackPos) == ';') {
                    break;
                }
                wallYCount++;
                trackPos++;
                wallYStart = trackPos;
            }
            int wallSideCount = 0;
            trackPos++;
            int wallSideStart = trackPos;
            while (trackPos != trackBuffer.length() && trackBuffer.charAt(trackPos) != ';') {
                for (; trackBuffer.charAt(trackPos) != ',' && trackPos != trackBuffer.length() - 1 && trackBuffer.charAt(trackPos) != ';'; trackPos++) {}
                char[] chars = new char[trackPos - wallSideStart];
                trackBuffer.getChars(wallSideStart, trackPos, chars, 0);
                wall2[Formula.getInstance().level - 1][wallSideCount] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(trackPos) == ';') {
                    break;
                }
                wallSideCount++;
                trackPos++;
                wallSideStart = trackPos;
            }
            in = getClass().getResourceAsStream("/res/left1.png");
            data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            leftImg = Image.createImage(data, 100, data.length - 100);
            in = getClass().getResourceAsStream("/res/right1.png");
            data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            rightImg = Image.createImage(data, 100, data.length - 100);
            in = getClass().getResourceAsStream("/res/X.png");
            data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            wrongWayImg = Image.createImage(data, 100, data.length - 100);
            countdownImgs[0] = Image.createImage("/res/st3.png");
            countdownImgs[1] = Image.createImage("/res/st2.png");
            countdownImgs[2] = Image.createImage("/res/st1.png");
            countdownImgs[3] = Image.createImage("/res/stgo.png");
            winnerImg = Image.createImage("/res/winner.png");
            // 128 by 96 off-screen image that the track's background picture is first drawn into.
            bgBuffer = Image.createImage(128, 96);
            bufferGraphics = bgBuffer.getGraphics();
            Image speedInImg = Image.createImage("/res/speed_in.png");
            // Five 3-pixel slices from the left of speed_in.png, then at index 5 the last 3 pixels
            // of its right edge.
            for (int i = 0; i < 5; i++) {
                rpmBarImgs[i] = Image.createImage(speedInImg, i * 3, 0, 3, speedInImg.getHeight(), 0);
            }
            rpmBarImgs[5] = Image.createImage(speedInImg, speedInImg.getWidth() - 3, 0, 3, speedInImg.getHeight(), 0);
            Image gearImg = Image.createImage("/res/speed_g.png");
            // Gear i + 1 is the 12-pixel slice at x = 12 * i.
            for (int i = 0; i < 7; i++) {
                gearImgs[i] = Image.createImage(gearImg, i * 12, 0, 12, gearImg.getHeight(), 0);
            }
            Image digitImg = Image.createImage("/res/speed_c.png");
            int offset = 0;
            // Each slice starts where the previous one ended: offset is the sum of the earlier
            // widths.
            for (int i = 0; i < 10; i++) {
                speedDigitImgs[i] = Image.createImage(digitImg, offset, 0, speedDigitWidths[i], digitImg.getHeight(), 0);
                offset += speedDigitWidths[i];
            }
            Image fontSheet = Image.createImage("/res/font_1.png");
            // Glyph i is the 7-pixel column at x = 7 * i.
            for (int i = 0; i < 15; i++) {
                fontImg[i] = Image.createImage(fontSheet, i * 7, 0, 7, fontSheet.getHeight(), 0);
            }
            Image colorsImg = Image.createImage("/res/Colors.png");
            firstLightImg = Image.createImage(colorsImg, 0, 0, 7, colorsImg.getHeight(), 0);
            secondLightImg = Image.createImage(colorsImg, 7, 0, 7, colorsImg.getHeight(), 0);
            startLightsImg = Image.createImage("/res/Start_c.png");
            damage1Img = Image.createImage("/res/Damage_1.png");
            // 1.png gives two 2-pixel-high rows and 2.png two 2-pixel-wide columns, stored as
            // damageImgs 2, 3 and 0, 1.
            Image hLineImg = Image.createImage("/res/1.png");
            Image hTopImg = Image.createImage(hLineImg, 0, 0, hLineImg.getWidth(), 2, 0);
            Image hBottomImg = Image.createImage(hLineImg, 0, 2, hLineImg.getWidth(), 2, 0);
            Image vLineImg = Image.createImage("/res/2.png");
            Image vLeftImg = Image.createImage(vLineImg, 0, 0, 2, vLineImg.getHeight(), 0);
            Image vRightImg = Image.createImage(vLineImg, 2, 0, 2, vLineImg.getHeight(), 0);
            damageImgs[0] = vLeftImg;
            damageImgs[1] = vRightImg;
            damageImgs[2] = hTopImg;
            damageImgs[3] = hBottomImg;
            if (!Formula.getInstance().retryEnabled) {
                if (Formula.getInstance().level == 1) {
                    tmpImg = Image.createImage("/res/tr1/t1p.png");
                }
                if (Formula.getInstance().level == 2) {
                    tmpImg = Image.createImage("/res/tr2/t1p.png");
                }
                if (Formula.getInstance().level == 3) {
                    tmpImg = Image.createImage("/res/tr3/t1p.png");
                }
            } else {
                if (Formula.getInstance().level == 1) {
                    tmpImg = Image.createImage("/res/tr1/t1p.png");
                }
                if (Formula.getInstance().level == 2) {
                    tmpImg = Image.createImage("/res/tr2/t1p.png");
                }
                if (Formula.getInstance().level == 3) {
                    tmpImg = Image.createImage("/res/tr3/t1p.png");
                }
            }
            // The background picture passes through two 128 by 96 images: t1p.png is drawn into
            // bgBuffer at the top-left (anchor 20 is TOP | LEFT), bgBuffer into bgImg, and bgImg
            // becomes the Image2D of the background.
            bgImg = Image.createImage(128, 96);
            bgGraphics = bgImg.getGraphics();
            tmpImg = Image.createImage("/res/tr" + Formula.getInstance().level + "/t1p.png");
            bufferGraphics.drawImage(tmpImg, 0, 0, 20);
            bgGraphics.drawImage(bgBuffer, 0, 0, 20);
            bgImages[0] = new Image2D(Image2D.RGB, bgImg);
            background.setImage(bgImages[0]);
            background.setCrop(0, 0, 126, 165);
            // The array slot is cleared and the collector asked to run; the Background still holds
            // the image it was given.
            bgImages[0] = null;
            System.gc();
            Formula.getInstance().loadProgress++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Turns the camera's view from -Z to +Y with +Z up, so later yaw turns are rotations about
        // its local Y axis.
        camera.setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
        // The camera has not been moved yet, so camPos is zero and each level's start point below
        // is the offset itself, which is also the centre of that track's finish circle in paint.
        camera.getTranslation(camPos);
        if (Formula.getInstance().level == 1) {
            carX = camPos[0] - 324.0F;
            carY = camPos[1] - 543.0F;
        }
        if (Formula.getInstance().level == 2) {
            carX = camPos[0] + 623.0F;
            carY = camPos[1] - 75.0F;
        }
        if (Formula.getInstance().level == 3) {
            carX = camPos[0] + 665.0F;
            carY = camPos[1] + 145.0F;
        }
        // Net result of these steps, with camDistExtra 0: carZ = 2.1 + 0.2 - 0.4 - 0.5 - 0.3 = 1.1
        // and heightCar = 2.05 - 0.4 - 0.5 = 1.15, so the car groups sit at about -0.05 while the
        // camera is at 1.1.
        carZ = camPos[2] + 2.1F - camDistExtra + 0.2F;
        carZ = (float) (carZ - 0.4);
        heightCar = (float) (heightCar - 0.4);
        carZ = (float) (carZ - 0.5);
        heightCar = (float) (heightCar - 0.5);
        carZ = (float) (carZ - 0.3);
        carA = 90.0F;
        modifCos = carX;
        modifSin = carY;
        // Background fill color per level, behind the cropped image.
        if (Formula.getInstance().level == 1) {
            background.setColor(0x83814D);
        }
        if (Formula.getInstance().level == 2) {
            background.setColor(0x49511D);
        }
        if (Formula.getInstance().level == 3) {
            background.setColor(0x49511D);
        }
        track.setBackground(background);
        // Level 1 arches: positions in world units and yaw about Z in degrees.
        if (Formula.getInstance().level == 1) {
            arcs[0].setTranslation(0.0F, 3.0F, 3.3F);
            arcs[1].setTranslation(140.0F, -191.0F, 3.3F);
            arcs[1].postRotate(80.0F, 0.0F, 0.0F, 1.0F);
            arcs[2].setTranslation(-542.0F, -611.0F, 3.3F);
            arcs[2].postRotate(-20.0F, 0.0F, 0.0F, 1.0F);
            arcs[3].setTranslation(-766.0F, -534.0F, -300.3F);
            arcs[3].postRotate(10.0F, 0.0F, 0.0F, 1.0F);
            arcs[4].setTranslation(-317.0F, -286.0F, 3.3F);
            arcs[4].postRotate(-18.0F, 0.0F, 0.0F, 1.0F);
        }
        // The body, wheels and discs move +23 model units along X and carBodyGroup -23, so they
        // stay in place, but the body group's roll pivot sits 23 model units (0.92 world units at
        // the 0.04 scale) from the meshes' origin.
        carBody.translate(23.0F, 0.0F, 0.0F);
        for (int i = 0; i < 4; i++) {
            wheels[i].translate(23.0F, 0.0F, 0.0F);
        }
        for (int i = 0; i < 4; i += 2) {
            brakeDiscs[i].translate(23.0F, 0.0F, 0.0F);
        }
        carBodyGroup.setTranslation(-23.0F, 0.0F, 0.0F);
        carGroup.setTranslation(carX, carY, carZ - heightCar);
        // Turns the car model to heading 90, matching carA.
        carGroup.setOrientation(90.0F, 0.0F, 0.0F, -1.0F);
        // Models are scaled by 0.04 into world units.
        carGroup.setScale(0.04F, 0.04F, 0.04F);
        rivalGroup.setScale(0.04F, 0.04F, 0.04F);
        // Temporary placement; placeRival moves the rival beside the player in a championship.
        rivalGroup.setTranslation(-3.0F, 0.0F, carZ - heightCar);
        // Camera camPosZ (3.5) behind the car along heading 90, that is at (carX + 0.3, carY -
        // 3.5, carZ).
        camera.setTranslation(carX + 0.3F - (float) (camPosZ * Math.cos(Math.toRadians(carA))),
                carY - (float) (camPosZ * Math.sin(Math.toRadians(carA))), carZ);
        // Start headings: level 1 turns by 10 - 80 = -70 to carA 20, level 2 by 110 to 200, level
        // 3 by 125 to 215. The car group and the camera get the same yaw, so the camera stays
        // behind the car.
        if (Formula.getInstance().level == 1) {
            carA += 10.0F;
            camera.postRotate(10.0F, 0.0F, 1.0F, 0.0F);
            carGroup.postRotate(10.0F, 0.0F, 0.0F, 1.0F);
            carA -= 80.0F;
            camera.postRotate(-80.0F, 0.0F, 1.0F, 0.0F);
            carGroup.postRotate(-80.0F, 0.0F, 0.0F, 1.0F);
        }
        if (Formula.getInstance().level == 2) {
            carA += 5.0F;
            camera.postRotate(5.0F, 0.0F, 1.0F, 0.0F);
            carGroup.postRotate(5.0F, 0.0F, 0.0F, 1.0F);
            carA += 105.0F;
            camera.postRotate(105.0F, 0.0F, 1.0F, 0.0F);
            carGroup.postRotate(105.0F, 0.0F, 0.0F, 1.0F);
        }
        if (Formula.getInstance().level == 3) {
            carA += 125.0F;
            camera.postRotate(125.0F, 0.0F, 1.0F, 0.0F);
            carGroup.postRotate(125.0F, 0.0F, 0.0F, 1.0F);
        }
        // Finds the nearest point on each boundary by squared distance; on ties the later index
        // wins because of >=.
        nearestDist1 = 3000000;
        nearestDist2 = 3000000;
        for (int i = 0; i < trackX[trackNum].length; i++) {
            int dist = (int) ((trackX[trackNum][i] - carX) * (trackX[trackNum][i] - carX) + (trackY[trackNum][i] - carY) * (trackY[trackNum][i] - carY));
            if (nearestDist1 >= dist) {
                nearestDist1 = dist;
                nearestEdge1 = i;
            }
        }
        for (int i = 0; i < trackX2[trackNum].length; i++) {
            int dist = (int) ((trackX2[trackNum][i] - carX) * (trackX2[trackNum][i] - carX) + (trackY2[trackNum][i] - carY) * (trackY2[trackNum][i] - carY));
            if (nearestDist2 >= dist) {
                nearestDist2 = dist;
                nearestEdge2 = i;
            }
        }
        // The nearer boundary's index becomes the start segment; levels 1 and 2 then replace it
        // with a fixed index.
        if (nearestDist1 < nearestDist2) {
            trkSegment = nearestEdge1;
        } else {
            trkSegment = nearestEdge2;
        }
        if (Formula.getInstance().level == 1) {
            trkSegment = 24;
        }
        if (Formula.getInstance().level == 2) {
            trkSegment = 29;
        }
        if (Formula.getInstance().level == 4) {
            trkSegment = 41;
        }
        // The tests below read indices trkSegment - 1 and trkSegment + 1 without wraparound, so
        // the start index must not be the first or last.
        trkSegmentNext = trkSegment + 1;
        trkSegmentPrev = trkSegment - 1;
        // Projects boundary points onto the heading. If point i is behind the car and point i + 1
        // ahead, the car faces increasing indices inside segment i.
        if ((trackX[trackNum][trkSegment] - carX) * Math.cos(Math.toRadians(carA)) + (trackY[trackNum][trkSegment] - carY) * Math.sin(Math.toRadians(carA)) < 0.0
                && (trackX[trackNum][trkSegment + 1] - carX) * Math.cos(Math.toRadians(carA))
                + (trackY[trackNum][trkSegment + 1] - carY) * Math.sin(Math.toRadians(carA)) > 0.0) {
            trkDir2 = true;
            edgeX[1][0] = trackX2[trackNum][trkSegment] - (int) carX;
            edgeX[1][1] = trackX2[trackNum][trkSegment + 1] - (int) carX;
            edgeY[1][0] = trackY2[trackNum][trkSegment] - (int) carY;
            edgeY[1][1] = trackY2[trackNum][trkSegment + 1] - (int) carY;
            edgeX[0][0] = trackX[trackNum][trkSegment] - (int) carX;
            edgeX[0][1] = trackX[trackNum][trkSegment + 1] - (int) carX;
            edgeY[0][0] = trackY[trackNum][trkSegment] - (int) carY;
            edgeY[0][1] = trackY[trackNum][trkSegment + 1] - (int) carY;
        } else if ((trackX[trackNum][trkSegment] - carX) * Math.cos(Math.toRadians(carA)) + (trackY[trackNum][trkSegment] - carY) * Math.sin(Math.toRadians(carA))
                > 0.0 && (trackX[trackNum][trkSegment - 1] - carX) * Math.cos(Math.toRadians(carA))
                + (trackY[trackNum][trkSegment - 1] - carY) * Math.sin(Math.toRadians(carA)) < 0.0) {
            // Point i is ahead and i - 1 behind: still facing increasing indices, but inside
            // segment i - 1, so the index steps back by one.
            trkDir2 = true;
            trkSegment--;
            trkSegmentPrev = trkSegment - 1;
            trkSegmentNext = trkSegment + 1;
            edgeX[1][0] = trackX2[trackNum][trkSegment] - (int) carX;
            edgeX[1][1] = trackX2[trackNum][trkSegmentNext] - (int) carX;
            edgeY[1][0] = trackY2[trackNum][trkSegment] - (int) carY;
            edgeY[1][1] = trackY2[trackNum][trkSegmentNext] - (int) carY;
            edgeX[0][0] = trackX[trackNum][trkSegment] - (int) carX;
            edgeX[0][1] = trackX[trackNum][trkSegmentNext] - (int) carX;
            edgeY[0][0] = trackY[trackNum][trkSegment] - (int) carY;
            edgeY[0][1] = trackY[trackNum][trkSegmentNext] - (int) carY;
        } else if ((trackX2[trackNum][trkSegment] - carX) * Math.cos(Math.toRadians(carA)) + (trackY2[trackNum][trkSegment] - carY) * Math.sin(Math.toRadians(carA))
                > 0.0 && (trackX2[trackNum][trkSegment + 1] - carX) * Math.cos(Math.toRadians(carA))
                + (trackY2[trackNum][trkSegment + 1] - carY) * Math.sin(Math.toRadians(carA)) < 0.0) {
            // On the other boundary, point i ahead and i + 1 behind: the car faces decreasing
            // indices, so the two edges swap roles and each runs from point i + 1 to point i.
            trkDir2 = false;
            edgeX[1][0] = trackX[trackNum][trkSegment + 1] - (int) carX;
            edgeX[1][1] = trackX[trackNum][trkSegment] - (int) carX;
            edgeY[1][0] = trackY[trackNum][trkSegment + 1] - (int) carY;
            edgeY[1][1] = trackY[trackNum][trkSegment] - (int) carY;
            edgeX[0][0] = trackX2[trackNum][trkSegment + 1] - (int) carX;
            edgeX[0][1] = trackX2[trackNum][trkSegment] - (int) carX;
            edgeY[0][0] = trackY2[trackNum][trkSegment + 1] - (int) carY;
            edgeY[0][1] = trackY2[trackNum][trkSegment] - (int) carY;
        } else {
            // Otherwise the car is taken to face decreasing indices, from point i toward i - 1.
            trkDir2 = false;
            edgeX[1][0] = trackX[trackNum][trkSegment] - (int) carX;
            edgeX[1][1] = trackX[trackNum][trkSegment - 1] - (int) carX;
            edgeY[1][0] = trackY[trackNum][trkSegment] - (int) carY;
            edgeY[1][1] = trackY[trackNum][trkSegment - 1] - (int) carY;
            edgeX[0][0] = trackX2[trackNum][trkSegment] - (int) carX;
            edgeX[0][1] = trackX2[trackNum][trkSegment - 1] - (int) carX;
            edgeY[0][0] = trackY2[trackNum][trkSegment] - (int) carY;
            edgeY[0][1] = trackY2[trackNum][trkSegment - 1] - (int) carY;
        }
        // The race direction is fixed here from the start pose.
        trkDir = trkDir2;
        if (Formula.getInstance().currentcar == 0) {
            maxSpeed = 4.0F;
            gripFactor = 1.0F;
            accel = 0.08F;
            startAccel = 0.15F;
        }
        if (Formula.getInstance().currentcar == 1) {
            accel = 0.11F;
            startAccel = 0.2F;
            maxSpeed = 4.5F;
            gripFactor = 0.8F;
        }
        if (Formula.getInstance().currentcar == 2) {
            maxSpeed = 5.0F;
            gripFactor = 2.0F;
            accel = 0.14F;
            startAccel = 0.08F;
        }
        if (Formula.getInstance().currentcar == 3) {
            maxSpeed = 5.5F;
            gripFactor = 1.5F;
            accel = 0.17F;
            startAccel = 0.15F;
        }
        if (Formula.getInstance().currentcar == 4) {
            maxSpeed = 6.0F;
            gripFactor = 2.5F;
            accel = 0.2F;
            startAccel = 0.1F;
        }
        maxSpeed = 8.0F;
        accel = 0.23F;
        startAccel = 0.23F;
        gripFactor = 0.01F;
        // Captured after scale and the provisional position, so placeRival can start from a clean
        // transform.
        rivalGroup.getTransform(rivalStartTransform);
        if (Formula.getInstance().championship) {
            placeRival(1);
        }
        // Starts the damage cool-down, so an edge touch in the first second adds no damage.
        lastHitTime = (int) System.currentTimeMillis();
    }

    /**
     * Puts the rival car beside the player and aims it along its path.
     */
    private void placeRival(int position) {
        // Restoring the captured transform first makes repeated placements start from the same
        // pose instead of stacking rotations.
        rivalGroup.setTransform(rivalStartTransform);
        // (0, 1) is the heading the rotation below starts from; it is turned toward the first
        // waypoint.
        dirX = 0.0F;
        dirY = 1.0F;
        rivalGroup.setTranslation(pathX[trackNum][pathX[trackNum].length - 1 - 3 * position], pathY[trackNum][pathX[trackNum].length - 1 - 3 * position], carZ - heightCar);
        rivalSegment = pathX[trackNum].length - 1 - 0 - 3 * position;
        rivalSegment = 0;
        // Per-level waypoint the rival starts from.
        if (Formula.getInstance().level == 3) {
            rivalSegment = 33;
        }
        if (Formula.getInstance().level == 1) {
            rivalSegment = 33;
        }
        if (Formula.getInstance().level == 2) {
            rivalSegment = 30;
        }
        // The rival starts 5.5 units ahead of the player along carA; at carA 20 that is about
        // (5.17, 1.88) from the car.
        rivalGroup.setTranslation(carX + (float) (5.5 * Math.cos(Math.toRadians(carA))),
                carY + (float) (5.5 * Math.sin(Math.toRadians(carA))), carZ - heightCar);
        rivalNext = rivalSegment + 1;
        rivalPrev = rivalSegment - 1;
        // Model yaw before the path rotation is added.
        rivalGroup.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
        // Forward race aims at waypoint rivalSegment + 1, backward at rivalSegment - 1. rotCos is
        // the dot product and rotSin the cross product of the old and new headings, each divided
        // by the product of their lengths. From (0, 1) to a waypoint in direction (1, 0), rotCos =
        // 0 and rotSin = -1, a turn of -90 degrees.
        if (trkDir) {
            rivalGroup.getTranslation(rivalPos);
            rotNorm = (float) Math.sqrt((dirX * dirX + dirY * dirY) * ((pathX[trackNum][rivalSegment + 1] - rivalPos[0]) * (pathX[trackNum][rivalSegment + 1] - rivalPos[0])
                    + (pathY[trackNum][rivalSegment + 1] - rivalPos[1]) * (pathY[trackNum][rivalSegment + 1] - rivalPos[1])));
            rotCos = ((pathX[trackNum][rivalSegment + 1] - rivalPos[0]) * dirX + (pathY[trackNum][rivalSegment + 1] - rivalPos[1]) * dirY) / rotNorm;
            rotSin = (dirX * (pathY[trackNum][rivalSegment + 1] - rivalPos[1]) - (pathX[trackNum][rivalSegment + 1] - rivalPos[0]) * dirY) / rotNorm;
            rivalNext = rivalSegment + 1;
            // The new direction becomes the reference for the rival's next turn.
            dirX = pathX[trackNum][rivalNext] - rivalPos[0];
            dirY = pathY[trackNum][rivalNext] - rivalPos[1];
        } else {
            rivalGroup.getTranslation(rivalPos);
            rotNorm = (float) Math.sqrt((dirX * dirX + dirY * dirY) * ((pathX[trackNum][rivalSegment - 1] - rivalPos[0]) * (pathX[trackNum][rivalSegment - 1] - rivalPos[0])
                    + (pathY[trackNum][rivalSegment - 1] - rivalPos[1]) * (pathY[trackNum][rivalSegment - 1] - rivalPos[1])));
            rotCos = ((pathX[trackNum][rivalSegment - 1] - rivalPos[0]) * dirX + (pathY[trackNum][rivalSegment - 1] - rivalPos[1]) * dirY) / rotNorm;
            rotSin = (dirX * (pathY[trackNum][rivalSegment - 1] - rivalPos[1]) - (pathX[trackNum][rivalSegment - 1] - rivalPos[0]) * dirY) / rotNorm;
            rivalPrev = rivalSegment - 1;
            dirX = pathX[trackNum][rivalPrev] - rivalPos[0];
            dirY = pathY[trackNum][rivalPrev] - rivalPos[1];
        }
        // Row-major 4x4 yaw about Z, [[c, -s], [s, c]], with the Z row and w kept as identity.
        for (int i = 0; i < 16; i++) {
            matrixM[i] = 0.0F;
        }
        matrixM[0] = rotCos;
        matrixM[1] = -rotSin;
        matrixM[4] = rotSin;
        matrixM[5] = rotCos;
        matrixM[10] = 1.0F;
        matrixM[15] = 1.0F;
        rivalGroup.getTransform(transform);
        modifTransform.set(matrixM);
        // Post-multiplied, so the yaw applies in the rival's own frame on top of its current
        // transform.
        transform.postMultiply(modifTransform);
        rivalGroup.setTransform(transform);
        rivalGroup.getOrientation(rivalOrientation);
        // The rival starts outside any turn.
        turning = false;
    }

    /**
     * Advances the race by one frame and draws it.
     */
    protected final void paint(Graphics graphics) {
        // Wheels 1 and 2 are re-oriented from scratch each frame, so the steering angle is set
        // rather than accumulated: carTurn 2 shows as 14 degrees, with the sign flipped in
        // reverse.
        wheels[1].setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
        wheels[2].setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
        if (!carReverse) {
            wheels[1].postRotate(carTurn * 7.0F, 0.0F, 1.0F, 0.0F);
            wheels[2].postRotate(carTurn * 7.0F, 0.0F, 1.0F, 0.0F);
        } else {
            wheels[1].postRotate(-carTurn * 7.0F, 0.0F, 1.0F, 0.0F);
            wheels[2].postRotate(-carTurn * 7.0F, 0.0F, 1.0F, 0.0F);
        }
        // The chase distance grows with speed: with camDistExtra 0 and carSpeed 5 it is 4.5 × 1.25
        // = 5.625. The in-car view puts the camera on the car.
        if (!inCarView) {
            camPosZ = (4.5F + camDistExtra) * (1.0F + carSpeed / 20.0F);
        } else {
            camPosZ = 0.0F;
        }
        if (!raceEnded) {
            // checkpoint and finish line of each track, for rival and player
            rivalGroup.getTranslation(rivalPos);
            // Each track has a checkpoint circle of radius 40 (1600 squared) and a finish circle
            // of radius 30 (900 squared) centred on the start point. A finish counts only with the
            // checkpoint flag set, and the finish then clears it.
            if (trackNum == 2) {
                if ((rivalPos[0] - 329.0F) * (rivalPos[0] - 329.0F) + (rivalPos[1] - 3.0F) * (rivalPos[1] - 3.0F) < 1600.0F) {
                    rivalCheckpoint = true;
                }
                if ((rivalPos[0] - 665.0F) * (rivalPos[0] - 665.0F) + (rivalPos[1] - 145.0F) * (rivalPos[1] - 145.0F) < 900.0F && rivalCheckpoint) {
                    rivalCheckpoint = false;
                    // The rival's third counted finish ends its race and moves the player's best
                    // possible place down by one.
                    if (rivalLap < 3) {
                        rivalLap++;
                    } else {
                        rivalSpeed = 0.0F;
                        rivalFinished = true;
                        if (playerFirst) {
                            playerFirst = false;
                        } else if (playerSecond) {
                            playerSecond = false;
                        }
                    }
                }
                if ((carX - 329.0F) * (carX - 329.0F) + (carY - 3.0F) * (carY - 3.0F) < 1600.0F) {
                    playerCheckpoint = true;
                }
                if ((carX - 665.0F) * (carX - 665.0F) + (carY - 145.0F) * (carY - 145.0F) < 900.0F && playerCheckpoint) {
                    playerCheckpoint = false;
                    // Laps 1 and 2: the lap time is stored, lap 1 sets bestLap outright and lap 2
                    // keeps the faster, then the next lap starts. For raceTime 65000 and lapStart
                    // 0 on lap 1, lastLapTime and bestLap both become 65000.
                    if (lap < 3) {
                        lastLapTime = raceTime - lapStart;
                        if (lap != 1) {
                            if (lastLapTime < bestLap) {
                                bestLap = lastLapTime;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        lap++;
                        lapDistance = 0.0F;
                    } else {
                        lastLapTime = raceTime - lapStart;
                        if (lap != 1) {
                            if (lastLapTime < bestLap) {
                                bestLap = lastLapTime;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        showBest = true;
                        raceRunning = false;
                        raceEnded = true;
                    }
                }
            }
            if (trackNum == 1) {
                if ((rivalPos[0] - -1.0F) * (rivalPos[0] - -1.0F) + (rivalPos[1] - 11.0F) * (rivalPos[1] - 11.0F) < 1600.0F) {
                    rivalCheckpoint = true;
                }
                if ((rivalPos[0] - 623.0F) * (rivalPos[0] - 623.0F) + (rivalPos[1] - -75.0F) * (rivalPos[1] - -75.0F) < 900.0F && rivalCheckpoint) {
                    rivalCheckpoint = false;
                    if (rivalLap < 3) {
                        rivalLap++;
                    } else {
                        rivalSpeed = 0.0F;
                        rivalFinished = true;
                        if (playerFirst) {
                            playerFirst = false;
                        } else if (playerSecond) {
                            playerSecond = false;
                        }
                    }
                }
                if ((carX - -1.0F) * (carX - -1.0F) + (carY - 11.0F) * (carY - 11.0F) < 1600.0F) {
                    playerCheckpoint = true;
                }
                if ((carX - 623.0F) * (carX - 623.0F) + (carY - -75.0F) * (carY - -75.0F) < 900.0F && playerCheckpoint) {
                    playerCheckpoint = false;
                    if (lap < 3) {
                        lastLapTime = raceTime - lapStart;
                        if (lap != 1) {
                            if (lastLapTime < bestLap) {
                                bestLap = lastLapTime;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        lap++;
                        lapDistance = 0.0F;
                    } else {
                        lastLapTime = raceTime - lapStart;
                        if (lap != 1) {
                            if (lastLapTime < bestLap) {
                                bestLap = lastLapTime;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        showBest = true;
                        raceRunning = false;
                        raceEnded = true;
                        // A win on this track (level 2) sets the level to 1.
                        if (playerFirst) {
                            Formula.getInstance().level = 1;
                        }
                    }
                }
            }
            if (trackNum == 0) {
                if ((rivalPos[0] - 150.0F) * (rivalPos[0] - 150.0F) + (rivalPos[1] - -233.0F) * (rivalPos[1] - -233.0F) < 1600.0F) {
                    rivalCheckpoint = true;
                }
                if ((rivalPos[0] - -324.0F) * (rivalPos[0] - -324.0F) + (rivalPos[1] - -543.0F) * (rivalPos[1] - -543.0F) < 900.0F && rivalCheckpoint) {
                    rivalCheckpoint = false;
                    if (rivalLap < 3) {
                        rivalLap++;
                    } else {
                        rivalSpeed = 0.0F;
                        rivalFinished = true;
                        if (playerFirst) {
                            playerFirst = false;
                        } else if (playerSecond) {
                            playerSecond = false;
                        }
                    }
                }
                if ((carX - 150.0F) * (carX - 150.0F) + (carY - -223.0F) * (carY - -223.0F) < 1600.0F) {
                    playerCheckpoint = true;
                }
                if ((carX - -324.0F) * (carX - -324.0F) + (carY - -543.0F) * (carY - -543.0F) < 900.0F && playerCheckpoint) {
                    playerCheckpoint = false;
                    if (lap < 3) {
                        lastLapTime = raceTime - lapStart;
                        if (lap != 1) {
                            if (lastLapTime < bestLap) {
                                bestLap = lastLapTime;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        lap++;
                        lapDistance = 0.0F;
                    } else {
                        lastLapTime = raceTime - lapStart;
                        if (lap != 1) {
                            if (lastLapTime < bestLap) {
                                bestLap = lastLapTime;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        showBest = true;
                        raceRunning = false;
                        raceEnded = true;
                        // A win on level 1 sets the level to 3.
                        if (playerFirst) {
                            Formula.getInstance().level = 3;
                        }
                    }
                }
            }
        }
        if (raceEnded) {
            // Runs only on the first finish frame: it returns to the outside view and saves
            // progress in a championship.
            if (finishTicks == 0) {
                // Restores the height taken by the in-car view, so carZ and heightCar are back to
                // their outside values.
                if (inCarView) {
                    carZ += inCarDrop;
                    heightCar += inCarDrop;
                }
                inCarView = false;
                camPosZ = (5.0F + camDistExtra) * (1.0F + carSpeed / 20.0F);
                carBody.setRenderingEnable(true);
                for (int i = 0; i < 4; i++) {
                    wheels[i].setRenderingEnable(true);
                }
                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                if (Formula.getInstance().championship) {
                    // Stores the level reached in settings byte 8, sets byte 5 once level 3 is
                    // stored, and saves.
                    GameSettings.getInstance().data[8] = (byte) Formula.getInstance().level;
                    if (GameSettings.getInstance().data[8] == 3) {
                        GameSettings.getInstance().data[5] = 1;
                    }
                    GameSettings.getInstance().save();
                }
            }
            // Counts frames after the finish; braking is forced every frame so the car stops.
            finishTicks++;
            braking = true;
        }
        // modifCos and modifSin include the steering, for the motion; modifCosA and modifSinA use
        // the heading alone.
        modifCos = Math.cos(Math.toRadians(carA + carTurn));
        modifSin = Math.sin(Math.toRadians(carA + carTurn));
        modifCosA = Math.cos(Math.toRadians(carA));
        modifSinA = Math.sin(Math.toRadians(carA));
        nearestDist1 = 1000;
        nearestDist2 = 1000;
        // Provisional move: the position one frame ahead is what the segment and edge tests below
        // check. Both the on-road and the off-road path take it back, and the driving code later
        // applies the real move.
        carX += (float) (carSpeed * modifCos);
        carY += (float) (carSpeed * modifSin);
        // The segment's direction along the trackX boundary is projected on the heading: a
        // negative result means the car faces decreasing indices. wrongWay ends up true exactly
        // when that facing differs from trkDir.
        if (trkDir) {
            if ((trackX[trackNum][trkSegmentNext] - trackX[trackNum][trkSegment]) * modifCosA + (trackY[trackNum][trkSegmentNext] - trackY[trackNum][trkSegment]) * modifSinA < 0.0) {
                trkDir2 = false;
                wrongWay = true;
            } else {
                trkDir2 = true;
                wrongWay = false;
            }
        } else if ((trackX[trackNum][trkSegmentNext] - trackX[trackNum][trkSegment]) * modifCosA + (trackY[trackNum][trkSegmentNext] - trackY[trackNum][trkSegment]) * modifSinA < 0.0) {
            trkDir2 = false;
            wrongWay = false;
        } else {
            trkDir2 = true;
            wrongWay = true;
        }
        // advance the track segment once the car crosses a segment border
        if (trkDir) {
            // Cross product of the car's offset from trackX2[k] with the cross line from
            // trackX2[k] to trackX[k]; its sign tells which side of cross line k the car is on.
            // Moving toward higher indices, the car moves on when it reaches the line at
            // trkSegmentNext; moving back, when it falls behind the line at trkSegment. At most
            // one step is taken per frame, with wraparound at both ends.
            if (trkDir2) {
                if ((int) ((carX - trackX2[trackNum][trkSegmentNext]) * (trackY[trackNum][trkSegmentNext] - trackY2[trackNum][trkSegmentNext])
                        - (carY - trackY2[trackNum][trkSegmentNext]) * (trackX[trackNum][trkSegmentNext] - trackX2[trackNum][trkSegmentNext])) >= 0) {
                    if (trkSegment == trackX2[trackNum].length - 1) {
                        trkSegment = 0;
                    } else {
                        trkSegment++;
                    }
                }
            } else {
                if ((int) ((carX - trackX2[trackNum][trkSegment]) * (trackY[trackNum][trkSegment] - trackY2[trackNum][trkSegment])
                        - (carY - trackY2[trackNum][trkSegment]) * (trackX[trackNum][trkSegment] - trackX2[trackNum][trkSegment])) <= 0) {
                    if (trkSegment == 0) {
                        trkSegment = trackX2[trackNum].length - 1;
                    } else {
                        trkSegment--;
                    }
                }
            }
        } else if (!trkDir2) {
            if ((int) ((carX - trackX2[trackNum][trkSegment]) * (trackY[trackNum][trkSegment] - trackY2[trackNum][trkSegment])
                    - (carY - trackY2[trackNum][trkSegment]) * (trackX[trackNum][trkSegment] - trackX2[trackNum][trkSegment])) <= 0) {
                if (trkSegment == 0) {
                    trkSegment = trackX2[trackNum].length - 1;
                } else {
                    trkSegment--;
                }
            }
        } else {
            if ((int) ((carX - trackX2[trackNum][trkSegment]) * (trackY[trackNum][trkSegment] - trackY2[trackNum][trkSegment])
                    - (carY - trackY2[trackNum][trkSegment]) * (trackX[trackNum][trkSegment] - trackX2[trackNum][trkSegment])) >= 0) {
                if (trkSegment == trackX2[trackNum].length - 1) {
                    trkSegment = 0;
                } else {
                    trkSegment++;
                }
            }
        }
        // Neighbour indices wrap: with 32 points, segment 0 has previous 31 and segment 31 has
        // next 0.
        if (trkSegment == 0) {
            trkSegmentNext = 1;
            trkSegmentPrev = trackX2[trackNum].length - 1;
        } else if (trkSegment == trackX2[trackNum].length - 1) {
            trkSegmentNext = 0;
            trkSegmentPrev = trackX2[trackNum].length - 2;
        } else {
            trkSegmentNext = trkSegment + 1;
            trkSegmentPrev = trkSegment - 1;
        }
        // Rebuilds the two edges for the new segment and facing. Each case orders the endpoints so
        // that both cross products below are non-negative on the road; swapping an endpoint pair
        // would flip the sign of its test.
        if (trkDir) {
            if (trkDir2) {
                edgeX[1][0] = trackX2[trackNum][trkSegment] - (int) carX;
                edgeX[1][1] = trackX2[trackNum][trkSegmentNext] - (int) carX;
                edgeY[1][0] = trackY2[trackNum][trkSegment] - (int) carY;
                edgeY[1][1] = trackY2[trackNum][trkSegmentNext] - (int) carY;
                edgeX[0][0] = trackX[trackNum][trkSegment] - (int) carX;
                edgeX[0][1] = trackX[trackNum][trkSegmentNext] - (int) carX;
                edgeY[0][0] = trackY[trackNum][trkSegment] - (int) carY;
                edgeY[0][1] = trackY[trackNum][trkSegmentNext] - (int) carY;
            } else {
                edgeX[1][0] = trackX[trackNum][trkSegmentNext] - (int) carX;
                edgeX[1][1] = trackX[trackNum][trkSegment] - (int) carX;
                edgeY[1][0] = trackY[trackNum][trkSegmentNext] - (int) carY;
                edgeY[1][1] = trackY[trackNum][trkSegment] - (int) carY;
                edgeX[0][0] = trackX2[trackNum][trkSegmentNext] - (int) carX;
                edgeX[0][1] = trackX2[trackNum][trkSegment] - (int) carX;
                edgeY[0][0] = trackY2[trackNum][trkSegmentNext] - (int) carY;
                edgeY[0][1] = trackY2[trackNum][trkSegment] - (int) carY;
            }
        } else if (!trkDir2) {
            edgeX[1][1] = trackX[trackNum][trkSegment] - (int) carX;
            edgeX[1][0] = trackX[trackNum][trkSegmentNext] - (int) carX;
            edgeY[1][1] = trackY[trackNum][trkSegment] - (int) carY;
            edgeY[1][0] = trackY[trackNum][trkSegmentNext] - (int) carY;
            edgeX[0][1] = trackX2[trackNum][trkSegment] - (int) carX;
            edgeX[0][0] = trackX2[trackNum][trkSegmentNext] - (int) carX;
            edgeY[0][1] = trackY2[trackNum][trkSegment] - (int) carY;
            edgeY[0][0] = trackY2[trackNum][trkSegmentNext] - (int) carY;
        } else {
            edgeX[1][0] = trackX2[trackNum][trkSegmentPrev] - (int) carX;
            edgeX[1][1] = trackX2[trackNum][trkSegment] - (int) carX;
            edgeY[1][0] = trackY2[trackNum][trkSegmentPrev] - (int) carY;
            edgeY[1][1] = trackY2[trackNum][trkSegment] - (int) carY;
            edgeX[0][0] = trackX[trackNum][trkSegmentPrev] - (int) carX;
            edgeX[0][1] = trackX[trackNum][trkSegment] - (int) carX;
            edgeY[0][0] = trackY[trackNum][trkSegmentPrev] - (int) carY;
            edgeY[0][1] = trackY[trackNum][trkSegment] - (int) carY;
        }
        if (Formula.getInstance().championship) {
            // rival car follows its path
            if (raceRunning && !rivalFinished) {
                if (rivalSpeed < rivalMaxSpeed) {
                    rivalSpeed += rivalAccel;
                }
                // rivalDistanceTotal adds the full speed on every running frame, turns included.
                rivalDistanceTotal += rivalSpeed;
                // Straight run: when the next waypoint has no turn length, the rival moves
                // rivalSpeed units straight at it, or snaps onto it when closer than that and
                // moves its indices on. At speed 2.88 it moves 2.88 units toward a waypoint 10
                // units away, and snaps onto one 2 units away.
                if (!turning) {
                    if (trkDir) {
                        if (pathSteps[trackNum][rivalNext] == 0) {
                            rivalStep = (int) Math.sqrt((pathX[trackNum][rivalNext] - rivalPos[0]) * (pathX[trackNum][rivalNext] - rivalPos[0])
                                    + (pathY[trackNum][rivalNext] - rivalPos[1]) * (pathY[trackNum][rivalNext] - rivalPos[1]));
                            if (rivalStep >= rivalSpeed) {
                                rivalPos[0] = rivalPos[0] + (pathX[trackNum][rivalNext] - rivalPos[0]) * rivalSpeed / rivalStep;
                                rivalPos[1] = rivalPos[1] + (pathY[trackNum][rivalNext] - rivalPos[1]) * rivalSpeed / rivalStep;
                                rivalGroup.setTranslation(rivalPos[0], rivalPos[1], carZ - heightCar);
                            } else {
                                rivalPos[0] = pathX[trackNum][rivalNext];
                                rivalPos[1] = pathY[trackNum][rivalNext];
                                rivalGroup.setTranslation(rivalPos[0], rivalPos[1], carZ - heightCar);
                                // Index advance with wraparound, keeping rivalNext one past
                                // rivalSegment modulo the path length.
                                if (rivalSegment < pathX[trackNum].length - 2) {
                                    rivalSegment++;
                                    rivalNext++;
                                } else if (rivalSegment == pathX[trackNum].length - 2) {
                                    rivalSegment = pathX[trackNum].length - 1;
                                    rivalNext = 0;
                                } else {
                                    rivalSegment = 0;
                                    rivalNext++;
                                }
                            }
                        } else {
                            // A waypoint with a turn length starts a turn toward the waypoint
                            // after it. The turn's length in frames is the straight distance from
                            // rivalSegment to rivalNext2 over the current speed: 55 units at speed
                            // 2.75 give 20 frames.
                            turning = true;
                            turnNum = 1;
                            if (rivalSegment < pathX[trackNum].length - 2) {
                                rivalNext2 = rivalSegment + 2;
                            } else if (rivalSegment == pathX[trackNum].length - 2) {
                                rivalNext2 = 0;
                            } else {
                                rivalNext2 = 1;
                            }
                            rivalStep = (int) Math.sqrt((pathX[trackNum][rivalNext2] - pathX[trackNum][rivalSegment]) * (pathX[trackNum][rivalNext2] - pathX[trackNum][rivalSegment])
                                    + (pathY[trackNum][rivalNext2] - pathY[trackNum][rivalSegment]) * (pathY[trackNum][rivalNext2] - pathY[trackNum][rivalSegment]));
                            if (rivalSpeed != 0.0F) {
                                // The frame count is stored back into pathSteps, so later passes
                                // use the newest count; at zero speed the old value is kept.
                                pathSteps[trackNum][rivalNext] = (int) (rivalStep / rivalSpeed);
                            }
                        }
                    } else if (pathSteps[trackNum][rivalPrev] == 0) {
                        // Backward race: the same steps toward rivalPrev, with indices moving down
                        // and wrapping to the last waypoint.
                        rivalStep = (int) Math.sqrt((pathX[trackNum][rivalPrev] - rivalPos[0]) * (pathX[trackNum][rivalPrev] - rivalPos[0])
                                + (pathY[trackNum][rivalPrev] - rivalPos[1]) * (pathY[trackNum][rivalPrev] - rivalPos[1]));
                        if (rivalStep >= rivalSpeed) {
                            rivalPos[0] = rivalPos[0] + (pathX[trackNum][rivalPrev] - rivalPos[0]) * rivalSpeed / rivalStep;
                            rivalPos[1] = rivalPos[1] + (pathY[trackNum][rivalPrev] - rivalPos[1]) * rivalSpeed / rivalStep;
                            rivalGroup.setTranslation(rivalPos[0], rivalPos[1], carZ - heightCar);
                        } else {
                            rivalPos[0] = pathX[trackNum][rivalPrev];
                            rivalPos[1] = pathY[trackNum][rivalPrev];
                            rivalGroup.setTranslation(rivalPos[0], rivalPos[1], carZ - heightCar);
                            if (rivalSegment > 1) {
                                rivalSegment--;
                                rivalPrev--;
                            } else if (rivalSegment == 1) {
                                rivalSegment = 0;
                                rivalPrev = pathX[trackNum].length - 1;
                            } else {
                                rivalSegment = pathX[trackNum].length - 1;
                                rivalPrev--;
                            }
                        }
                    } else {
                        turning = true;
                        turnNum = 1;
                        if (rivalSegment > 1) {
                            rivalPrev2 = rivalSegment - 2;
                        } else if (rivalSegment == 1) {
                            rivalPrev2 = pathX[trackNum].length - 1;
                        } else {
                            rivalPrev2 = pathX[trackNum].length - 2;
                        }
                        rivalStep = (int) Math.sqrt((pathX[trackNum][rivalPrev2] - pathX[trackNum][rivalSegment]) * (pathX[trackNum][rivalPrev2] - pathX[trackNum][rivalSegment])
                                + (pathY[trackNum][rivalPrev2] - pathY[trackNum][rivalSegment]) * (pathY[trackNum][rivalPrev2] - pathY[trackNum][rivalSegment]));
                        if (rivalSpeed != 0.0F) {
                            pathSteps[trackNum][rivalPrev] = (int) (rivalStep / rivalSpeed);
                        }
                    }
                }
                // Each turn frame aims at a point that slides from rivalNext toward rivalNext2 by
                // turnNum / pathSteps of the way, turns the model by the angle from the last aim
                // to the new one, and moves rivalSpeed along the new aim.
                if (turning && trkDir) {
                    if (turnNum != 1) {
                        // From the second turn frame on, the previous aim is the reference; on the
                        // first frame, the straight-run heading is.
                        dirX = dirXA;
                        dirY = dirYA;
                    }
                    // The slide uses int arithmetic: a 30-unit gap at turnNum 5 of 20 adds 150 /
                    // 20 = 7, not 7.5.
                    dirXA = pathX[trackNum][rivalNext] - rivalPos[0] + (pathX[trackNum][rivalNext2] - pathX[trackNum][rivalNext]) * turnNum / pathSteps[trackNum][rivalNext];
                    dirYA = pathY[trackNum][rivalNext] - rivalPos[1] + (pathY[trackNum][rivalNext2] - pathY[trackNum][rivalNext]) * turnNum / pathSteps[trackNum][rivalNext];
                    for (int i = 0; i < 16; i++) {
                        matrixM[i] = 0.0F;
                    }
                    rotNorm = (float) Math.sqrt((dirX * dirX + dirY * dirY) * (dirXA * dirXA + dirYA * dirYA));
                    rotCos = (dirXA * dirX + dirYA * dirY) / rotNorm;
                    rotSin = (dirX * dirYA - dirXA * dirY) / rotNorm;
                    matrixM[0] = rotCos;
                    matrixM[1] = -rotSin;
                    matrixM[4] = rotSin;
                    matrixM[5] = rotCos;
                    matrixM[10] = 1.0F;
                    matrixM[15] = 1.0F;
                    rivalGroup.getTransform(transform);
                    modifTransform.set(matrixM);
                    transform.postMultiply(modifTransform);
                    rivalGroup.setTransform(transform);
                    // Normalizing the aim keeps each step exactly rivalSpeed long, whatever the
                    // aim's length.
                    dirLen = (float) Math.sqrt(dirXA * dirXA + dirYA * dirYA);
                    rivalPos[0] += dirXA * rivalSpeed / dirLen;
                    rivalPos[1] += dirYA * rivalSpeed / dirLen;
                    rivalGroup.setTranslation(rivalPos[0], rivalPos[1], carZ - heightCar);
                    // When turnNum reaches the turn length the turn ends: the indices advance by
                    // two, since rivalNext was passed during the turn, and the model is turned to
                    // face the new next waypoint.
                    if (turnNum < pathSteps[trackNum][rivalNext]) {
                        turnNum++;
                    } else {
                        turning = false;
                        dirX = dirXA;
                        dirY = dirYA;
                        // Two-step advance with wraparound: from the third-last index to the last
                        // with next 0, from the second-last to 0 with next 1, and from the last to
                        // 1 with next 2.
                        if (rivalSegment < pathX[trackNum].length - 3) {
                            rivalSegment += 2;
                            rivalNext += 2;
                        } else if (rivalSegment == pathX[trackNum].length - 3) {
                            rivalSegment = pathX[trackNum].length - 1;
                            rivalNext = 0;
                        } else if (rivalSegment == pathX[trackNum].length - 2) {
                            rivalSegment = 0;
                            rivalNext = 1;
                        } else {
                            rivalSegment = 1;
                            rivalNext = 2;
                        }
                        dirXA = pathX[trackNum][rivalNext] - rivalPos[0];
                        dirYA = pathY[trackNum][rivalNext] - rivalPos[1];
                        for (int i = 0; i < 16; i++) {
                            matrixM[i] = 0.0F;
                        }
                        rotNorm = (float) Math.sqrt((dirX * dirX + dirY * dirY) * (dirXA * dirXA + dirYA * dirYA));
                        rotCos = (dirXA * dirX + dirYA * dirY) / rotNorm;
                        rotSin = (dirX * dirYA - dirXA * dirY) / rotNorm;
                        matrixM[0] = rotCos;
                        matrixM[1] = -rotSin;
                        matrixM[4] = rotSin;
                        matrixM[5] = rotCos;
                        matrixM[10] = 1.0F;
                        matrixM[15] = 1.0F;
                        rivalGroup.getTransform(transform);
                        modifTransform.set(matrixM);
                        transform.postMultiply(modifTransform);
                        rivalGroup.setTransform(transform);
                        dirX = dirXA;
                        dirY = dirYA;
                    }
                }
                // Backward race: the same turn toward rivalPrev2, with indices moving down by two.
                if (turning && !trkDir) {
                    if (turnNum != 1) {
                        dirX = dirXA;
                        dirY = dirYA;
                    }
                    dirXA = pathX[trackNum][rivalPrev] - rivalPos[0] + (pathX[trackNum][rivalPrev2] - pathX[trackNum][rivalPrev]) * turnNum / pathSteps[trackNum][rivalPrev];
                    dirYA = pathY[trackNum][rivalPrev] - rivalPos[1] + (pathY[trackNum][rivalPrev2] - pathY[trackNum][rivalPrev]) * turnNum / pathSteps[trackNum][rivalPrev];
                    for (int i = 0; i < 16; i++) {
                        matrixM[i] = 0.0F;
                    }
                    rotNorm = (float) Math.sqrt((dirX * dirX + dirY * dirY) * (dirXA * dirXA + dirYA * dirYA));
                    rotCos = (dirXA * dirX + dirYA * dirY) / rotNorm;
                    rotSin = (dirX * dirYA - dirXA * dirY) / rotNorm;
                    matrixM[0] = rotCos;
                    matrixM[1] = -rotSin;
                    matrixM[4] = rotSin;
                    matrixM[5] = rotCos;
                    matrixM[10] = 1.0F;
                    matrixM[15] = 1.0F;
                    rivalGroup.getTransform(transform);
                    modifTransform.set(matrixM);
                    transform.postMultiply(modifTransform);
                    rivalGroup.setTransform(transform);
                    dirLen = (float) Math.sqrt(dirXA * dirXA + dirYA * dirYA);
                    rivalPos[0] += dirXA * rivalSpeed / dirLen;
                    rivalPos[1] += dirYA * rivalSpeed / dirLen;
                    rivalGroup.setTranslation(rivalPos[0], rivalPos[1], carZ - heightCar);
                    if (turnNum < pathSteps[trackNum][rivalPrev]) {
                        turnNum++;
                    } else {
                        turning = false;
                        dirX = dirXA;
                        dirY = dirYA;
                        // Two-step move down with wraparound: from 2 to 0, from 1 to the last
                        // index, and from 0 to the second-last.
                        if (rivalSegment > 2) {
                            rivalSegment -= 2;
                            rivalPrev -= 2;
                        } else if (rivalSegment == 2) {
                            rivalSegment = 0;
                            rivalPrev = pathX[trackNum].length - 1;
                        } else if (rivalSegment == 1) {
                            rivalSegment = pathX[trackNum].length - 1;
                            rivalPrev = pathX[trackNum].length - 2;
                        } else {
                            rivalSegment = pathX[trackNum].length - 2;
                            rivalPrev = pathX[trackNum].length - 3;
                        }
                        dirXA = pathX[trackNum][rivalPrev] - rivalPos[0];
                        dirYA = pathY[trackNum][rivalPrev] - rivalPos[1];
                        for (int i = 0; i < 16; i++) {
                            matrixM[i] = 0.0F;
                        }
                        rotNorm = (float) Math.sqrt((dirX * dirX + dirY * dirY) * (dirXA * dirXA + dirYA * dirYA));
                        rotCos = (dirXA * dirX + dirYA * dirY) / rotNorm;
                        rotSin = (dirX * dirYA - dirXA * dirY) / rotNorm;
                        matrixM[0] = rotCos;
                        matrixM[1] = -rotSin;
                        matrixM[4] = rotSin;
                        matrixM[5] = rotCos;
                        matrixM[10] = 1.0F;
                        matrixM[15] = 1.0F;
                        rivalGroup.getTransform(transform);
                        modifTransform.set(matrixM);
                        transform.postMultiply(modifTransform);
                        rivalGroup.setTransform(transform);
                        dirX = dirXA;
                        dirY = dirYA;
                    }
                }
            }
            // collision between player and rival
            rivalDistance = (float) Math.sqrt((carX - rivalPos[0]) * (carX - rivalPos[0]) + (carY - rivalPos[1]) * (carY - rivalPos[1]));
            hitCos = (float) (((carX - rivalPos[0]) * dirX + (carY - rivalPos[1]) * dirY) / (rivalDistance * Math.sqrt(dirX * dirX + dirY * dirY)));
            // The contact radius depends on where the player is around the rival: 1 + 3·|hitCos|³
            // is 4 straight ahead or behind and 1 beside it, which fits an elongated car. This
            // whole test runs only in a championship.
            if (rivalDistance < 1.0F + 3.0F * Math.abs(hitCos * hitCos * hitCos)) {
                rivalHit = true;
            }
            if (rivalHit) {
                // Vibration is on while vibrationIndex is 0, the index of the Yes label.
                if (Formula.getInstance().vibrationIndex == 0) {
                    Display.getDisplay(Formula.getInstance()).vibrate(500);
                }
                // The flag is cleared at once, so each frame's contact is handled once.
                rivalHit = false;
                // Player behind the rival: the rival is shoved 1 unit along the player's heading
                // and credited 1 unit of distance, and both cars are turned.
                if (hitCos < 0.0F) {
                    pushVec[0] = (float) (modifCosA * 1.0);
                    pushVec[1] = (float) (modifSinA * 1.0);
                    rivalDistanceTotal += 1.0F;
                    // Outside a turn the rival re-aims at its next waypoint from the shoved
                    // position; inside a turn the shove is taken off the current aim.
                    if (!turning) {
                        rivalPos[0] += pushVec[0];
                        rivalPos[1] += pushVec[1];
                        if (trkDir) {
                            dirXA = pathX[trackNum][rivalNext] - rivalPos[0];
                            dirYA = pathY[trackNum][rivalNext] - rivalPos[1];
                        } else {
                            dirXA = pathX[trackNum][rivalPrev] - rivalPos[0];
                            dirYA = pathY[trackNum][rivalPrev] - rivalPos[1];
                        }
                    } else {
                        dirX = dirXA;
                        dirY = dirYA;
                        dirXA -= pushVec[0];
                        dirYA -= pushVec[1];
                        rivalPos[0] += pushVec[0];
                        rivalPos[1] += pushVec[1];
                    }
                    // rotSin > 0 means the shove turned the rival's heading counterclockwise; the
                    // player is then yawed +20 degrees (+50 when stopped), otherwise -20.
                    rotNorm = (float) Math.sqrt((dirX * dirX + dirY * dirY) * (dirXA * dirXA + dirYA * dirYA));
                    rotCos = (dirXA * dirX + dirYA * dirY) / rotNorm;
                    rotSin = (dirX * dirYA - dirXA * dirY) / rotNorm;
                    if (rotSin > 0.0F) {
                        bumpAngle = 20.0F;
                        if (carSpeed == 0.0F) {
                            bumpAngle += 30.0F;
                        }
                    } else {
                        bumpAngle = -20.0F;
                    }
                    carA += bumpAngle;
                    matrixM[0] = rotCos;
                    matrixM[1] = -rotSin;
                    matrixM[4] = rotSin;
                    matrixM[5] = rotCos;
                    matrixM[10] = 1.0F;
                    matrixM[15] = 1.0F;
                    rivalGroup.getTransform(transform);
                    modifTransform.set(matrixM);
                    transform.postMultiply(modifTransform);
                    rivalGroup.setTransform(transform);
                    dirX = dirXA;
                    dirY = dirYA;
                    // A nearly straight shove (|rotCos| > 0.9) with the rival more than 1.7 units
                    // ahead along the player's heading costs the player up to half its speed: at
                    // carSpeed 4 and rotCos 1 it drops to 2.
                    if (Math.abs(rotCos) > 0.9F && (rivalPos[0] - carX) * modifCosA + (rivalPos[1] - carY) * modifSinA > 1.7F) {
                        carSpeed = Math.abs(carSpeed - 0.5F * carSpeed * Math.abs(rotCos));
                        if (slowOnHit) {
                            carSpeed = 0.1F * carSpeed;
                        }
                    }
                    // The player is knocked back 0.5 units against its motion, and the car group
                    // and camera get the same bump yaw.
                    carX -= (float) (0.5 * modifCos);
                    carY -= (float) (0.5 * modifSin);
                    carGroup.setTranslation(carX, carY, carZ - heightCar);
                    carGroup.postRotate(bumpAngle, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA - camLag))),
                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA - camLag))), carZ);
                    camera.postRotate(bumpAngle, 0.0F, 1.0F, 0.0F);
                } else {
                    // Player ahead of or beside the rival: the rival loses 30% of its speed, is
                    // pushed back 1 unit along the player's heading and loses 1 unit of distance.
                    pushVec[0] = (float) (modifCosA * 1.0);
                    pushVec[1] = (float) (modifSinA * 1.0);
                    rivalSpeed -= rivalSpeed * 0.3F;
                    rivalPos[0] -= pushVec[0];
                    rivalPos[1] -= pushVec[1];
                    rivalDistanceTotal -= 1.0F;
                }
            }
        }
        try {
            if (carSpeed != 0.0F) {
                // Spinning discs: the shared appearance gets the next of the four rotated textures
                // on each moving frame.
                discAppearance = brakeDiscs[0].getAppearance(0);
                discAppearance.setTexture(0, discTextures[discFrame]);
                for (int i = 0; i < 4; i += 2) {
                    brakeDiscs[i].setAppearance(0, discAppearance);
                }
                if (discFrame < 3) {
                    discFrame++;
                } else {
                    discFrame = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (slowOnHit) {
            speedMeterD++;
            if (speedMeterD > 2) {
                speedMeterD = 0;
            }
        }
        // which side of both road edges the car is on
        crossOuter = edgeX[1][0] * edgeY[1][1] - edgeY[1][0] * edgeX[1][1];
        // Each value is the cross product of an edge's two endpoint vectors from the car; its sign
        // says which side of the edge line the car is on. Endpoints (5, 2) then (-5, 2) give 5·2 -
        // 2·(-5) = 20, and the reverse order gives -20. The inner edge's value is negated so that
        // both read non-negative inside.
        crossInner = -(edgeX[0][0] * edgeY[0][1] - edgeY[0][0] * edgeX[0][1]);
        // On the road, or anywhere once the race has ended, since edge hits are ignored after the
        // finish.
        if (crossOuter >= 0 && crossInner >= 0 || raceEnded) {
            pushedBack = false;
            offRoad = false;
            if (edgeReset && carSpeed < 0.5F) {
                edgeReset = false;
                edgeLenSq = (edgeX[0][1] - edgeX[0][0]) * (edgeX[0][1] - edgeX[0][0]) + (edgeY[0][1] - edgeY[0][0]) * (edgeY[0][1] - edgeY[0][0]);
                projX = (edgeX[0][1] - edgeX[0][0]) * ((edgeX[0][1] - edgeX[0][0]) * -edgeX[0][0] + (edgeY[0][1] - edgeY[0][0]) * -edgeY[0][0])
                        / edgeLenSq;
                projY = (edgeY[0][1] - edgeY[0][0]) * ((edgeX[0][1] - edgeX[0][0]) * -edgeX[0][0] + (edgeY[0][1] - edgeY[0][0]) * -edgeY[0][0])
                        / edgeLenSq;
                edgeDist = (float) Math.sqrt((-edgeX[0][0] - projX) * (-edgeX[0][0] - projX) + (-edgeY[0][0] - projY) * (-edgeY[0][0] - projY));
                carX += (10.0F / edgeDist - 1.0F) * (-edgeX[0][0] - projX);
                carY += (10.0F / edgeDist - 1.0F) * (-edgeY[0][0] - projY);
                edgeDist = (float) Math.sqrt(edgeLenSq);
                rotCos = (float) (((edgeX[0][1] - edgeX[0][0]) * modifCosA + (edgeY[0][1] - edgeY[0][0]) * modifSinA) / edgeDist);
                rotSin = (float) (((edgeY[0][1] - edgeY[0][0]) * modifCosA - (edgeX[0][1] - edgeX[0][0]) * modifSinA) / edgeDist);
                correctAngle = (float) Math.toDegrees(arcCos(rotCos));
                if (rotSin < 0.0F) {
                    correctAngle = -correctAngle;
                }
                carA += correctAngle;
                carGroup.postRotate(correctAngle, 0.0F, 0.0F, 1.0F);
                carGroup.setTranslation(carX, carY, carZ - heightCar);
                camera.postRotate(camLag, 0.0F, 1.0F, 0.0F);
                cameraYaw += camLag;
                camLag = 0.0F;
                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                camera.postRotate(correctAngle, 0.0F, 1.0F, 0.0F);
                cameraYaw += correctAngle;
            }
        } else {
            // Off the road at the tested position.
            offRoad = true;
            collided = true;
            if (crossOuter < 0) {
                // An outer-edge hit, at most once per 1000 ms, raises damage in this order: part 2
                // to level 1, part 3 to 1, part 2 to 2, part 3 to 2, then part 4 to 1 and to 2.
                if ((int) System.currentTimeMillis() - lastHitTime > 1000) {
                    lastHitTime = (int) System.currentTimeMillis();
                    if (damageParts[2][0] == 0) {
                        damageParts[2][0] = 1;
                    } else if (damageParts[3][0] == 0) {
                        damageParts[3][0] = 1;
                    } else if (damageParts[2][0] == 1) {
                        damageParts[2][0] = 2;
                    } else if (damageParts[3][0] == 1) {
                        damageParts[3][0] = 2;
                    } else if (damageParts[4][0] == 0) {
                        damageParts[4][0] = 1;
                    } else if (damageParts[4][0] == 1) {
                        damageParts[4][0] = 2;
                    }
                    // Five parts at the top level 2 add up to 10, which wrecks the car: the race
                    // is paused and stopped, the speed saved, and the wreck menu opens on row 1.
                    int damageSum = 0;
                    for (int i = 0; i < 5; i++) {
                        damageSum += damageParts[i][0];
                    }
                    if (damageSum == 10) {
                        carWrecked = true;
                        pauseStart = (int) System.currentTimeMillis();
                        paused = true;
                        savedSpeed = carSpeed;
                        carSpeed = 0.0F;
                        raceRunning = false;
                        menuItem = 1;
                    }
                }
            } else {
                // Inner-edge hits damage parts 0 and 1 in the same order, then part 4; here the
                // wreck check runs on every inner-hit frame, not only when damage was added.
                if (crossInner < 0 && (int) System.currentTimeMillis() - lastHitTime > 1000) {
                    lastHitTime = (int) System.currentTimeMillis();
                    if (damageParts[0][0] == 0) {
                        damageParts[0][0] = 1;
                    } else if (damageParts[1][0] == 0) {
                        damageParts[1][0] = 1;
                    } else if (damageParts[0][0] == 1) {
                        damageParts[0][0] = 2;
                    } else if (damageParts[1][0] == 1) {
                        damageParts[1][0] = 2;
                    } else if (damageParts[4][0] == 0) {
                        damageParts[4][0] = 1;
                    } else if (damageParts[4][0] == 1) {
                        damageParts[4][0] = 2;
                    }
                }
                int damageSum = 0;
                for (int i = 0; i < 5; i++) {
                    damageSum += damageParts[i][0];
                }
                if (damageSum == 10) {
                    carWrecked = true;
                    pauseStart = (int) System.currentTimeMillis();
                    paused = true;
                    savedSpeed = carSpeed;
                    carSpeed = 0.0F;
                    raceRunning = false;
                    menuItem = 1;
                }
            }
            // Vibrates on every off-road frame, unlike the damage, which is rate-limited.
            if (Formula.getInstance().vibrationIndex == 0) {
                Display.getDisplay(Formula.getInstance()).vibrate(500);
            }
            // Takes back the provisional move, so the car stays at its last on-road position.
            carX -= (float) (carSpeed * modifCos);
            carY -= (float) (carSpeed * modifSin);
            carGroup.setTranslation(carX, carY, carZ - heightCar);
            camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
            // If the heading runs within about 45 degrees of the struck edge (cosine above 0.7),
            // the car slides along it instead of stopping: it loses 10% of any speed above 0.5 and
            // turns 10 degrees, +10 at the outer edge and -10 at the inner, with the camera turned
            // to match.
            slid = false;
            if (crossOuter < 0) {
                edgeLength = (float) Math.sqrt((edgeX[1][1] - edgeX[1][0]) * (edgeX[1][1] - edgeX[1][0])
                        + (edgeY[1][1] - edgeY[1][0]) * (edgeY[1][1] - edgeY[1][0]));
                edgeCos = (float) (((edgeX[1][1] - edgeX[1][0]) * modifCosA + (edgeY[1][1] - edgeY[1][0]) * modifSinA) / edgeLength);
                if (edgeCos > 0.7F) {
                    slid = true;
                    if (carSpeed > 0.5F) {
                        carSpeed *= 0.9F;
                    }
                    carA += 10.0F;
                    carGroup.postRotate(10.0F, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                    camera.postRotate(10.0F, 0.0F, 1.0F, 0.0F);
                    cameraYaw += 10.0F;
                }
            } else if (crossInner < 0) {
                edgeLength = (float) Math.sqrt((edgeX[0][1] - edgeX[0][0]) * (edgeX[0][1] - edgeX[0][0])
                        + (edgeY[0][1] - edgeY[0][0]) * (edgeY[0][1] - edgeY[0][0]));
                edgeCos = (float) (((edgeX[0][1] - edgeX[0][0]) * modifCosA + (edgeY[0][1] - edgeY[0][0]) * modifSinA) / edgeLength);
                if (edgeCos > 0.7F) {
                    slid = true;
                    if (carSpeed > 0.5F) {
                        carSpeed *= 0.9F;
                    }
                    carA -= 10.0F;
                    carGroup.postRotate(-10.0F, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                    camera.postRotate(-10.0F, 0.0F, 1.0F, 0.0F);
                    cameraYaw += -10.0F;
                }
            }
            // Head-on hit: the car stops, the segment and edges are recomputed for the restored
            // position, and the car is pushed back once against its motion. Since carSpeed is
            // already 0, the push is 0.2 × 0 + 1 = 1 unit.
            if (!slid) {
                carSpeed = 0.0F;
                if (trkDir) {
                    if ((trackX[trackNum][trkSegmentNext] - trackX[trackNum][trkSegment]) * modifCosA + (trackY[trackNum][trkSegmentNext] - trackY[trackNum][trkSegment]) * modifSinA < 0.0) {
                        trkDir2 = false;
                    } else {
                        trkDir2 = true;
                    }
                } else if ((trackX[trackNum][trkSegmentPrev] - trackX[trackNum][trkSegment]) * modifCosA + (trackY[trackNum][trkSegmentPrev] - trackY[trackNum][trkSegment]) * modifSinA < 0.0) {
                    trkDir2 = true;
                } else {
                    trkDir2 = false;
                }
                if (trkDir) {
                    if (trkDir2) {
                        if ((int) ((carX - trackX2[trackNum][trkSegmentNext]) * (trackY[trackNum][trkSegmentNext] - trackY2[trackNum][trkSegmentNext])
                                - (carY - trackY2[trackNum][trkSegmentNext]) * (trackX[trackNum][trkSegmentNext] - trackX2[trackNum][trkSegmentNext])) >= 0) {
                            if (trkSegment == trackX2[trackNum].length - 1) {
                                trkSegment = 0;
                            } else {
                                trkSegment++;
                            }
                        }
                    } else {
                        if ((int) ((carX - trackX2[trackNum][trkSegment]) * (trackY[trackNum][trkSegment] - trackY2[trackNum][trkSegment])
                                - (carY - trackY2[trackNum][trkSegment]) * (trackX[trackNum][trkSegment] - trackX2[trackNum][trkSegment])) <= 0) {
                            if (trkSegment == 0) {
                                trkSegment = trackX2[trackNum].length - 1;
                            } else {
                                trkSegment--;
                            }
                        }
                    }
                } else if (!trkDir2) {
                    if ((int) ((carX - trackX2[trackNum][trkSegmentPrev]) * (trackY[trackNum][trkSegmentPrev] - trackY2[trackNum][trkSegmentPrev])
                            - (carY - trackY2[trackNum][trkSegmentPrev]) * (trackX[trackNum][trkSegmentPrev] - trackX2[trackNum][trkSegmentPrev])) <= 0) {
                        if (trkSegment == 0) {
                            trkSegment = trackX2[trackNum].length - 1;
                        } else {
                            trkSegment--;
                        }
                    }
                } else {
                    if ((int) ((carX - trackX2[trackNum][trkSegment]) * (trackY[trackNum][trkSegment] - trackY2[trackNum][trkSegment])
                            - (carY - trackY2[trackNum][trkSegment]) * (trackX[trackNum][trkSegment] - trackX2[trackNum][trkSegment])) >= 0) {
                        if (trkSegment == trackX2[trackNum].length - 1) {
                            trkSegment = 0;
                        } else {
                            trkSegment++;
                        }
                    }
                }
                if (trkSegment == 0) {
                    trkSegmentNext = 1;
                    trkSegmentPrev = trackX2[trackNum].length - 1;
                } else if (trkSegment == trackX2[trackNum].length - 1) {
                    trkSegmentNext = 0;
                    trkSegmentPrev = trackX2[trackNum].length - 2;
                } else {
                    trkSegmentNext = trkSegment + 1;
                    trkSegmentPrev = trkSegment - 1;
                }
                if (trkDir) {
                    if (trkDir2) {
                        edgeX[1][0] = trackX2[trackNum][trkSegment] - (int) carX;
                        edgeX[1][1] = trackX2[trackNum][trkSegmentNext] - (int) carX;
                        edgeY[1][0] = trackY2[trackNum][trkSegment] - (int) carY;
                        edgeY[1][1] = trackY2[trackNum][trkSegmentNext] - (int) carY;
                        edgeX[0][0] = trackX[trackNum][trkSegment] - (int) carX;
                        edgeX[0][1] = trackX[trackNum][trkSegmentNext] - (int) carX;
                        edgeY[0][0] = trackY[trackNum][trkSegment] - (int) carY;
                        edgeY[0][1] = trackY[trackNum][trkSegmentNext] - (int) carY;
                    } else {
                        edgeX[1][0] = trackX[trackNum][trkSegmentNext] - (int) carX;
                        edgeX[1][1] = trackX[trackNum][trkSegment] - (int) carX;
                        edgeY[1][0] = trackY[trackNum][trkSegmentNext] - (int) carY;
                        edgeY[1][1] = trackY[trackNum][trkSegment] - (int) carY;
                        edgeX[0][0] = trackX2[trackNum][trkSegmentNext] - (int) carX;
                        edgeX[0][1] = trackX2[trackNum][trkSegment] - (int) carX;
                        edgeY[0][0] = trackY2[trackNum][trkSegmentNext] - (int) carY;
                        edgeY[0][1] = trackY2[trackNum][trkSegment] - (int) carY;
                    }
                } else if (!trkDir2) {
                    edgeX[1][1] = trackX[trackNum][trkSegment] - (int) carX;
                    edgeX[1][0] = trackX[trackNum][trkSegmentNext] - (int) carX;
                    edgeY[1][1] = trackY[trackNum][trkSegment] - (int) carY;
                    edgeY[1][0] = trackY[trackNum][trkSegmentNext] - (int) carY;
                    edgeX[0][1] = trackX2[trackNum][trkSegment] - (int) carX;
                    edgeX[0][0] = trackX2[trackNum][trkSegmentNext] - (int) carX;
                    edgeY[0][1] = trackY2[trackNum][trkSegment] - (int) carY;
                    edgeY[0][0] = trackY2[trackNum][trkSegmentNext] - (int) carY;
                } else {
                    edgeX[1][0] = trackX2[trackNum][trkSegmentPrev] - (int) carX;
                    edgeX[1][1] = trackX2[trackNum][trkSegment] - (int) carX;
                    edgeY[1][0] = trackY2[trackNum][trkSegmentPrev] - (int) carY;
                    edgeY[1][1] = trackY2[trackNum][trkSegment] - (int) carY;
                    edgeX[0][0] = trackX[trackNum][trkSegmentPrev] - (int) carX;
                    edgeX[0][1] = trackX[trackNum][trkSegment] - (int) carX;
                    edgeY[0][0] = trackY[trackNum][trkSegmentPrev] - (int) carY;
                    edgeY[0][1] = trackY[trackNum][trkSegment] - (int) carY;
                }
                // pushedBack limits the push to one per contact; it is cleared once the car is
                // back on the road.
                if (!pushedBack) {
                    carX -= (float) ((0.2 * carSpeed + 1.0) * modifCos);
                    carY -= (float) ((0.2 * carSpeed + 1.0) * modifSin);
                    pushedBack = true;
                }
            }
        }
        // On the road the provisional move is taken back; the driving code below applies the real
        // one.
        if (!offRoad) {
            carX -= (float) (carSpeed * modifCos);
            carY -= (float) (carSpeed * modifSin);
        }
        // turn-warning points along the track
        if (trkDir) {
            // A warning point counts as passed once the car is within about 49.5 units of it (2450
            // squared); wallIndex then moves one point in the car's direction, wrapping at the
            // ends.
            if (trkDir2) {
                if ((wall1X[trackNum][wallIndex] - carX) * (wall1X[trackNum][wallIndex] - carX) + (wall1Y[trackNum][wallIndex] - carY) * (wall1Y[trackNum][wallIndex] - carY) <= 2450.0F) {
                    if (wallIndex < wall1X[trackNum].length - 1) {
                        wallIndex++;
                    } else {
                        wallIndex = 0;
                    }
                    if (wallIndex < wall1X[trackNum].length - 1) {
                        wallNext = wallIndex + 1;
                    } else {
                        wallNext = 0;
                    }
                }
            } else {
                // Facing back in a forward race, the previous point is tested, and the index steps
                // back without wrapping below 0.
                if (wallIndex == 0) {
                    wallPrev = wall1X[trackNum].length - 1;
                } else {
                    wallPrev = wallIndex - 1;
                }
                if ((wall1X[trackNum][wallPrev] - carX) * (wall1X[trackNum][wallPrev] - carX) + (wall1Y[trackNum][wallPrev] - carY) * (wall1Y[trackNum][wallPrev] - carY) <= 2450.0F) {
                    if (wallIndex > 0) {
                        wallIndex--;
                    }
                    if (wallIndex > 0) {
                        wallPrev = wallIndex - 1;
                    }
                }
            }
        } else if (trkDir2) {
            if (wallIndex == wall1X[trackNum].length - 1) {
                wallNext = 0;
            } else {
                wallNext = wallIndex + 1;
            }
            if ((wall1X[trackNum][wallNext] - carX) * (wall1X[trackNum][wallNext] - carX) + (wall1Y[trackNum][wallNext] - carY) * (wall1Y[trackNum][wallNext] - carY) <= 2450.0F) {
                if (wallIndex < wall1X[trackNum].length - 1) {
                    wallIndex++;
                } else {
                    wallIndex = 0;
                }
                if (wallIndex < wall1X[trackNum].length - 1) {
                    wallNext = wallIndex + 1;
                } else {
                    wallNext = 0;
                }
            }
        } else if ((wall1X[trackNum][wallIndex] - carX) * (wall1X[trackNum][wallIndex] - carX) + (wall1Y[trackNum][wallIndex] - carY) * (wall1Y[trackNum][wallIndex] - carY) <= 2450.0F) {
            if (wallIndex > 0) {
                wallIndex--;
            } else {
                wallIndex = wall1X[trackNum].length - 1;
            }
            if (wallIndex > 0) {
                wallPrev = wallIndex - 1;
            } else {
                wallPrev = wall1X[trackNum].length - 1;
            }
        }
        // Within 100 units (10000 squared) of the current warning point, its wall2 sign chooses
        // the arrow: positive shows right in a forward race and left in a backward one. Facing the
        // wrong way clears both arrows.
        if (!wrongWay) {
            if (trkDir) {
                if ((wall1X[trackNum][wallIndex] - carX) * (wall1X[trackNum][wallIndex] - carX) + (wall1Y[trackNum][wallIndex] - carY) * (wall1Y[trackNum][wallIndex] - carY) <= 10000.0F) {
                    if (wall2[trackNum][wallIndex] > 0) {
                        turnRight = true;
                        turnLeft = false;
                    } else {
                        turnRight = false;
                        turnLeft = true;
                    }
                } else {
                    turnRight = false;
                    turnLeft = false;
                }
            } else if ((wall1X[trackNum][wallIndex] - carX) * (wall1X[trackNum][wallIndex] - carX) + (wall1Y[trackNum][wallIndex] - carY) * (wall1Y[trackNum][wallIndex] - carY) <= 10000.0F) {
                if (wall2[trackNum][wallIndex] < 0) {
                    turnRight = true;
                    turnLeft = false;
                } else {
                    turnRight = false;
                    turnLeft = true;
                }
            } else {
                turnRight = false;
                turnLeft = false;
            }
        } else {
            turnRight = false;
            turnLeft = false;
        }
        // Driving input and motion run only when not paused.
        if (paused) {
            canDrive = false;
        } else {
            canDrive = true;
        }
        if (canDrive) {
            // Below speed 0.1 the main driving block does not run, so starting and stopping are
            // handled here: accelerating from rest jumps to 0.1, and braking or coasting bleeds
            // speed down to 0.
            if (carSpeed < 0.1F) {
                if (!braking && accelerating) {
                    if (carSpeed == 0.0F) {
                        carSpeed = 0.1F;
                    } else if (carSpeed < 1.0F) {
                        carSpeed += startAccel;
                    }
                } else {
                    if (braking) {
                        if (carSpeed > 0.0F) {
                            carSpeed -= 0.1F;
                        }
                        if (carSpeed < 0.0F) {
                            carSpeed = 0.0F;
                        }
                    }
                    if (carSpeed > 0.0F) {
                        carSpeed -= 0.01F;
                    }
                    if (carSpeed < 0.0F) {
                        carSpeed = 0.0F;
                    }
                }
            }
            collided = false;
            // Acceleration for this frame from the current speed, see accelerationAt.
            startAccel = accelerationAt(carSpeed);
            // Motion, steering and camera follow run only at speed 0.1 or more.
            if (!collided && carSpeed >= 0.1F) {
                if (Math.abs(carTurn) >= 0.0F) {
                    // slideCos is the cosine of the angle between the heading and the direction
                    // held when the steering key went down, clamped at 0. It feeds the slide term,
                    // which is used only above speed 22.
                    slideCos = (float) Math.cos(modifCos * turnDirX + modifSin * turnDirY);
                    if (slideCos < 0.0F) {
                        slideCos = 0.0F;
                    }
                    if (carSpeed > 22.0F) {
                        slideLength = (float) Math.sqrt((carSpeed * modifCos + gripFactor * Math.abs(slideCos) * Math.abs(slideCos) * turnDirX * carSpeed / 3.0F)
                                * (carSpeed * modifCos + gripFactor * Math.abs(slideCos) * Math.abs(slideCos) * turnDirX * carSpeed / 3.0F) + gripFactor
                                * (carSpeed * modifSin + Math.abs(slideCos) * Math.abs(slideCos) * turnDirY * carSpeed / 3.0F)
                                * (carSpeed * modifSin + gripFactor * Math.abs(slideCos) * Math.abs(slideCos) * turnDirY * carSpeed / 3.0F));
                        carX += (float) (carSpeed * modifCos + gripFactor * Math.abs(slideCos) * Math.abs(slideCos) * turnDirX * carSpeed / 3.0F * carSpeed / slideLength);
                        carY += (float) (carSpeed * modifSin + gripFactor * Math.abs(slideCos) * Math.abs(slideCos) * turnDirY * carSpeed / 3.0F * carSpeed / slideLength);
                    } else {
                        // Normal motion: carSpeed along the heading plus steering.
                        carX += (float) (carSpeed * modifCos);
                        carY += (float) (carSpeed * modifSin);
                    }
                } else {
                    carX += (float) (carSpeed * modifCos);
                    carY += (float) (carSpeed * modifSin);
                }
                // Neighbours of the current warning point, wrapping at both ends.
                if (wallIndex > 0) {
                    wallPrev = wallIndex - 1;
                } else {
                    wallPrev = wall1X[trackNum].length - 1;
                }
                if (wallIndex < wall1X[trackNum].length - 1) {
                    wallNext = wallIndex + 1;
                } else {
                    wallNext = 0;
                }
                // Lap progress this frame is the mean of the speed and its projection on the
                // warning segment: driving along the segment credits the full speed, across it
                // half, and backwards along it nothing. carSpeed 4 at 60 degrees to the segment
                // credits (4 × 0.5 + 4) / 2 = 3.
                if (trkDir) {
                    wallSegLen = (float) Math.sqrt((wall1X[trackNum][wallIndex] - wall1X[trackNum][wallPrev]) * (wall1X[trackNum][wallIndex] - wall1X[trackNum][wallPrev])
                            + (wall1Y[trackNum][wallIndex] - wall1Y[trackNum][wallPrev]) * (wall1Y[trackNum][wallIndex] - wall1Y[trackNum][wallPrev]));
                    if (wallSegLen != 0.0F) {
                        progressStep = (float) (((carSpeed * modifCosA * (wall1X[trackNum][wallIndex] - wall1X[trackNum][wallPrev]) + carSpeed * modifSinA * (wall1Y[trackNum][wallIndex] - wall1Y[trackNum][wallPrev])) / wallSegLen
                                + carSpeed) / 2.0);
                    }
                    lapDistance += progressStep;
                    distanceTotal += progressStep;
                } else {
                    wallSegLen = (float) Math.sqrt((wall1X[trackNum][wallIndex] - wall1X[trackNum][wallNext]) * (wall1X[trackNum][wallIndex] - wall1X[trackNum][wallNext])
                            + (wall1Y[trackNum][wallIndex] - wall1Y[trackNum][wallNext]) * (wall1Y[trackNum][wallIndex] - wall1Y[trackNum][wallNext]));
                    if (wallSegLen != 0.0F) {
                        progressStep = (float) (((carSpeed * modifCosA * (wall1X[trackNum][wallIndex] - wall1X[trackNum][wallNext]) + carSpeed * modifSinA * (wall1Y[trackNum][wallIndex] - wall1Y[trackNum][wallNext])) / wallSegLen
                                + carSpeed) / 2.0);
                    }
                    lapDistance += progressStep;
                    distanceTotal += progressStep;
                }
                // The turn is applied to the heading and the car group; camLag grows by the same
                // amount because the camera has not turned yet.
                carA += carTurn;
                carGroup.setTranslation(carX, carY, carZ - heightCar);
                carGroup.postRotate(carTurn, 0.0F, 0.0F, 1.0F);
                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                camLag += carTurn;
                // A steering key is held.
                if (!rightIdle || !leftIdle) {
                    // Steering scrubs speed by |carTurn| / 200 of itself per frame: 2% at carTurn
                    // 4.
                    if (carSpeed >= 0.0F) {
                        if (carSpeed >= carSpeed * Math.abs(carTurn / 200.0F)) {
                            carSpeed -= carSpeed * Math.abs(carTurn / 200.0F);
                        } else {
                            carSpeed = 0.0F;
                        }
                    }
                    // Body roll grows by carSpeed / 2.5 degrees per frame with the sign of
                    // steerDir while below 10 degrees: at speed 5 that is 2 degrees per frame.
                    float cameraSwing = 3.0F;
                    if (carSpeed != 0.0F) {
                        if (steerDir > 0.0F) {
                            if (Math.abs(bodyRoll) < 10.0F) {
                                carBodyGroup.postRotate(carSpeed / 2.5F, 0.0F, 0.0F, 1.0F);
                                bodyRoll += carSpeed / 2.5F;
                                bodyTilt += 0.4F;
                            }
                            if (Math.abs(bodyRoll) > 15.0F && carSpeed > 1.5F && Math.abs(bodyRoll) < -20.0F) {
                                carBodyGroup.postRotate(2.0F * carSpeed, 0.0F, 0.0F, 1.0F);
                                bodyRoll += 2.0F * carSpeed;
                                camLag -= cameraSwing;
                                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                camera.postRotate(cameraSwing, 0.0F, 1.0F, 0.0F);
                                cameraYaw += cameraSwing;
                                bodyTilt += 0.4F;
                            }
                        } else {
                            if (Math.abs(bodyRoll) < 10.0F) {
                                carBodyGroup.postRotate(-carSpeed / 2.5F, 0.0F, 0.0F, 1.0F);
                                bodyRoll -= carSpeed / 2.5F;
                                bodyTilt += 0.4F;
                            }
                            if (Math.abs(bodyRoll) > 15.0F && carSpeed > 1.5F && Math.abs(bodyRoll) < -20.0F) {
                                carBodyGroup.postRotate(-2.0F * carSpeed, 0.0F, 0.0F, 1.0F);
                                bodyRoll -= 2.0F * carSpeed;
                                camLag += cameraSwing;
                                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                camera.postRotate(-cameraSwing, 0.0F, 1.0F, 0.0F);
                                cameraYaw -= cameraSwing;
                                bodyTilt += 0.4F;
                            }
                        }
                    }
                    // Steering builds carTurn toward steerDir's sign while |carTurn| is below 4,
                    // in steps that shrink with speed: (4.5 + v/2) / (1 + 3.5v) from speed 2 and
                    // (3 + v/2) / (1 + 1.5v) below it, so 0.52 at speed 3 and 1.4 at speed 1.
                    // Below speed 0.4 it grows by 0.4 + 0.9·|carTurn| up to 2.
                    if (steerDir > 0.0F) {
                        if (carTurn >= 0.0F) {
                            if (carSpeed > 0.4F) {
                                if (carSpeed >= 5.0F && Math.abs(carTurn) < 4.0F) {
                                    carTurn = (float) (carTurn + (4.5F + carSpeed / 2.0F) / (1.0 + 3.5 * carSpeed));
                                }
                                if (carSpeed < 5.0F && carSpeed >= 2.0F && Math.abs(carTurn) < 4.0F) {
                                    carTurn += (4.5F + carSpeed / 2.0F) / (1.0F + 3.5F * carSpeed);
                                }
                                if (carSpeed < 2.0F && Math.abs(carTurn) < 4.0F) {
                                    carTurn += (3.0F + carSpeed / 2.0F) / (1.0F + 1.5F * carSpeed);
                                }
                            } else if (Math.abs(carTurn) < 2.0F) {
                                carTurn += 0.4F + 0.9F * Math.abs(carTurn);
                            }
                            if (camLag <= 5.0F && camLag >= -5.0F) {
                                camSnapping = false;
                            }
                            turningHeld = true;
                        } else {
                            // Steering against the current carTurn moves it by 1 per frame toward
                            // the new side, and the first such frame after steering the other way
                            // starts a camera snap.
                            if (turningHeld) {
                                camSnapping = true;
                                camSnap = -5.0F;
                                turningHeld = false;
                            }
                            if (camLag <= 5.0F && camLag >= -5.0F) {
                                camSnapping = false;
                            } else {
                                camSnapping = true;
                            }
                            carTurn += 1.0F;
                        }
                    } else if (carTurn <= 0.0F) {
                        if (carSpeed > 0.4F) {
                            if (carSpeed >= 5.0F && Math.abs(carTurn) < 4.0F) {
                                carTurn -= (4.5F + carSpeed / 2.0F) / (1.0F + 3.5F * carSpeed);
                            }
                            if (carSpeed < 5.0F && carSpeed >= 2.0F && Math.abs(carTurn) < 4.0F) {
                                carTurn -= (4.5F + carSpeed / 2.0F) / (1.0F + 3.5F * carSpeed);
                            }
                            if (carSpeed < 2.0F && Math.abs(carTurn) < 4.0F) {
                                carTurn -= (3.0F + carSpeed / 2.0F) / (1.0F + 1.5F * carSpeed);
                            }
                        } else if (Math.abs(carTurn) < 2.0F) {
                            carTurn -= 0.4F + 0.9F * Math.abs(carTurn);
                        }
                        if (camLag <= 3.0F && camLag >= -5.0F) {
                            camSnapping = false;
                        }
                        turningHeld = true;
                    } else {
                        if (turningHeld) {
                            camSnapping = true;
                            camSnap = 5.0F;
                            turningHeld = false;
                        }
                        if (camLag <= 5.0F && camLag >= -5.0F) {
                            camSnapping = false;
                        } else {
                            camSnapping = true;
                        }
                        carTurn -= 1.0F;
                    }
                    // Keeps camLag within -180 to 180: 190 becomes -170.
                    if (camLag > 180.0F) {
                        camLag = -(360.0F - camLag);
                        camSnapping = false;
                    } else if (camLag < -180.0F) {
                        camLag = 360.0F + camLag;
                        camSnapping = false;
                    }
                    // Following: a snap turns the camera by camSnap and takes it off camLag.
                    // Otherwise, within 15 degrees of lag the camera turns by 70% of carTurn, and
                    // beyond that it is turned just enough to hold the lag at 15: a lag of 18
                    // turns the camera by 3 and sets the lag to 15.
                    if (camSnapping) {
                        camLag -= camSnap;
                        camera.postRotate(camSnap, 0.0F, 1.0F, 0.0F);
                        cameraYaw += camSnap;
                    } else if (carSpeed >= 0.01F) {
                        if (camLag <= 15.0F && camLag >= -15.0F) {
                            camLag -= 0.7F * carTurn;
                            camera.postRotate(0.7F * carTurn, 0.0F, 1.0F, 0.0F);
                            cameraYaw += 0.7F * carTurn;
                        } else {
                            if (camLag > 15.0F) {
                                camera.postRotate(1.0F * (camLag - 15.0F), 0.0F, 1.0F, 0.0F);
                                cameraYaw += 1.0F * (camLag - 15.0F);
                                camLag = 15.0F;
                            }
                            if (camLag < -15.0F) {
                                camera.postRotate(1.0F * (camLag + 15.0F), 0.0F, 1.0F, 0.0F);
                                cameraYaw += 1.0F * (camLag + 15.0F);
                                camLag = -15.0F;
                            }
                        }
                    }
                    // The camera is placed camPosZ behind the car along carA + intRotation -
                    // camLag, so a lag leaves it swung to the side of the heading.
                    camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                }
                // Braking while moving takes 0.2 per frame, on top of the other losses.
                if (braking) {
                    if (carSpeed > 0.0F) {
                        carSpeed -= 0.2F;
                    }
                    if (carSpeed < 0.0F) {
                        carSpeed = 0.0F;
                    }
                }
                // No steering key held: roll and pitch unwind, speed follows the pedals, and
                // steering and camera lag decay.
                if (rightIdle && leftIdle) {
                    if (pitch >= 1.0) {
                        carBodyGroup.postRotate(-1.0F, 1.0F, 0.0F, 0.0F);
                        pitch -= 1.0F;
                    }
                    if (pitch <= -1.0) {
                        carBodyGroup.postRotate(1.0F, 1.0F, 0.0F, 0.0F);
                        pitch += 1.0F;
                    }
                    // Roll unwinds by 4 degrees per frame, and the last part below 4 in one step.
                    if (bodyRoll > 0.0F) {
                        if (bodyRoll >= 4.0F) {
                            carBodyGroup.postRotate(-4.0F, 0.0F, 0.0F, 1.0F);
                            bodyRoll -= 4.0F;
                        } else {
                            carBodyGroup.postRotate(-bodyRoll, 0.0F, 0.0F, 1.0F);
                            bodyRoll = 0.0F;
                        }
                    } else if (bodyRoll <= -4.0F) {
                        carBodyGroup.postRotate(4.0F, 0.0F, 0.0F, 1.0F);
                        bodyRoll += 4.0F;
                    } else {
                        carBodyGroup.postRotate(-bodyRoll, 0.0F, 0.0F, 1.0F);
                        bodyRoll = 0.0F;
                    }
                    // Forward, acceleration adds startAccel up to maxSpeed, coasting loses 0.01
                    // per frame and braking 0.1 more. In reverse the limit is 0.5 and braking
                    // takes 0.2.
                    if (!carReverse) {
                        if (!braking && accelerating) {
                            if (carSpeed == 0.0F) {
                                carSpeed = 0.1F;
                            } else if (carSpeed < maxSpeed) {
                                carSpeed += startAccel;
                            }
                        } else {
                            if (braking) {
                                if (carSpeed > 0.0F) {
                                    carSpeed -= 0.1F;
                                }
                                if (carSpeed < 0.0F) {
                                    carSpeed = 0.0F;
                                }
                            }
                            if (carSpeed > 0.0F) {
                                carSpeed -= 0.01F;
                            }
                            if (carSpeed < 0.0F) {
                                carSpeed = 0.0F;
                            }
                        }
                    } else if (!braking && accelerating) {
                        if (carSpeed == 0.0F) {
                            carSpeed = 0.1F;
                        } else if (carSpeed < 0.5F) {
                            carSpeed += startAccel;
                        }
                    } else {
                        if (braking) {
                            if (carSpeed > 0.0F) {
                                carSpeed -= 0.2F;
                            }
                            if (carSpeed < 0.0F) {
                                carSpeed = 0.0F;
                            }
                        }
                        if (carSpeed > 0.0F) {
                            carSpeed -= 0.01F;
                        }
                        if (carSpeed < 0.0F) {
                            carSpeed = 0.0F;
                        }
                    }
                    // Steering decays by the largest of 15/(2v), 15/(4v) and 15/(8v) that fits,
                    // and snaps to 0 below the smallest. At speed 5 a carTurn of 2 goes to 0.5,
                    // then 0.125, then 0.
                    if (Math.abs(camLag) > 0.0F) {
                        if (carTurn > 0.0F) {
                            if (carTurn >= 15.0F / (2.0F * carSpeed)) {
                                carTurn -= 15.0F / (2.0F * carSpeed);
                            } else if (carTurn >= 15.0F / (4.0F * carSpeed)) {
                                carTurn -= 15.0F / (4.0F * carSpeed);
                            } else if (carTurn >= 15.0F / (8.0F * carSpeed)) {
                                carTurn -= 15.0F / (8.0F * carSpeed);
                            } else {
                                carTurn = 0.0F;
                            }
                        } else if (carTurn < 0.0F) {
                            if (carTurn <= -15.0F / (2.0F * carSpeed)) {
                                carTurn += 15.0F / (2.0F * carSpeed);
                            } else if (carTurn <= -15.0F / (4.0F * carSpeed)) {
                                carTurn += 15.0F / (4.0F * carSpeed);
                            } else if (carTurn <= -15.0F / (8.0F * carSpeed)) {
                                carTurn += 15.0F / (8.0F * carSpeed);
                            } else {
                                carTurn = 0.0F;
                            }
                        }
                        // A positive lag is taken back in steps of 3, 1.5 or 0.75 degrees and the
                        // last part in one step; each step moves the camera, then turns it.
                        if (camLag > 0.0F) {
                            if (carSpeed >= 0.1F) {
                                if (camLag >= 3.0F) {
                                    camLag -= 3.0F;
                                    camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                    camera.postRotate(3.0F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 3.0F;
                                } else if (camLag >= 1.5F) {
                                    camLag -= 1.5F;
                                    camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                    camera.postRotate(1.5F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 1.5F;
                                } else if (camLag >= 0.75F) {
                                    camLag -= 0.75F;
                                    camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                    camera.postRotate(0.75F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 0.75F;
                                } else {
                                    camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                    camera.postRotate(camLag, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += camLag;
                                    camLag = 0.0F;
                                }
                            } else if (camLag >= 2.0F * carSpeed) {
                                // Slower than 0.1, the steps are 2v, v and v/2 degrees.
                                camLag -= 2.0F * carSpeed;
                                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                camera.postRotate(2.0F * carSpeed, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * carSpeed;
                            } else if (camLag >= 2.0F * carSpeed / 2.0F) {
                                camLag -= 2.0F * carSpeed / 2.0F;
                                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                camera.postRotate(2.0F * carSpeed / 2.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * carSpeed / 2.0F;
                            } else if (camLag >= 2.0F * carSpeed / 4.0F) {
                                camLag -= 2.0F * carSpeed / 4.0F;
                                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                camera.postRotate(2.0F * carSpeed / 4.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * carSpeed / 4.0F;
                            } else {
                                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                camera.postRotate(camLag, 0.0F, 1.0F, 0.0F);
                                cameraYaw += camLag;
                                camLag = 0.0F;
                            }
                        } else if (carSpeed >= 1.0F) {
                            // A negative lag at speed 1 or more uses the fixed steps of 3, 1.5 and
                            // 0.75 degrees.
                            if (camLag <= -3.0F) {
                                camLag += 3.0F;
                                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                camera.postRotate(-3.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -3.0F;
                            } else if (camLag <= -1.5F) {
                                camLag += 1.5F;
                                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                camera.postRotate(-1.5F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -1.5F;
                            } else if (camLag <= -0.75F) {
                                camLag += 0.75F;
                                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                camera.postRotate(-0.75F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -0.75F;
                            } else {
                                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                                camera.postRotate(camLag, 0.0F, 1.0F, 0.0F);
                                cameraYaw += camLag;
                                camLag = 0.0F;
                            }
                        } else if (camLag <= -2.0F * carSpeed) {
                            // A negative lag below speed 1 uses steps of 2v, v and v/2 degrees, so
                            // at speed 0.5 the camera turns 1 degree per frame.
                            camLag += 2.0F * carSpeed;
                            camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                            camera.postRotate(-2.0F * carSpeed, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * carSpeed;
                        } else if (camLag <= -2.0F * carSpeed / 2.0F) {
                            camLag += 2.0F * carSpeed / 2.0F;
                            camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                            camera.postRotate(-2.0F * carSpeed / 2.0F, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * carSpeed / 2.0F;
                        } else if (camLag <= -2.0F * carSpeed / 4.0F) {
                            camLag += 2.0F * carSpeed / 4.0F;
                            camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                            camera.postRotate(-2.0F * carSpeed / 4.0F, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * carSpeed / 4.0F;
                        } else {
                            camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                            camera.postRotate(camLag, 0.0F, 1.0F, 0.0F);
                            cameraYaw += camLag;
                            camLag = 0.0F;
                        }
                    } else {
                        // Without camera lag only the steering decays.
                        if (carTurn > 0.0F) {
                            if (carTurn >= 15.0F / (2.0F * carSpeed)) {
                                carTurn -= 15.0F / (2.0F * carSpeed);
                            } else if (carTurn >= 15.0F / (4.0F * carSpeed)) {
                                carTurn -= 15.0F / (4.0F * carSpeed);
                            } else if (carTurn >= 15.0F / (8.0F * carSpeed)) {
                                carTurn -= 15.0F / (8.0F * carSpeed);
                            } else {
                                carTurn = 0.0F;
                            }
                        } else if (carTurn < 0.0F) {
                            if (carTurn <= -15.0F / (2.0F * carSpeed)) {
                                carTurn += 15.0F / (2.0F * carSpeed);
                            } else if (carTurn <= -15.0F / (4.0F * carSpeed)) {
                                carTurn += 15.0F / (4.0F * carSpeed);
                            } else if (carTurn <= -15.0F / (8.0F * carSpeed)) {
                                carTurn += 15.0F / (8.0F * carSpeed);
                            } else {
                                carTurn = 0.0F;
                            }
                        }
                        camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                    }
                }
            }
        } else if (!wheelSkid) {
            // While driving is off, the car is held still.
            carSpeed = 0.0F;
        }
        if (wheelSkid) {
            if (!braking && accelerating) {
                if (carSpeed < 10.0F) {
                    carSpeed += 0.25F;
                }
            } else if (braking) {
                if (carSpeed > 0.0F) {
                    carSpeed -= 1.0F;
                }
                if (carSpeed < 0.0F) {
                    carSpeed = 0.0F;
                }
            }
            carX -= (float) (carSpeed * Math.cos(Math.toRadians(carA + carTurn))) + (float) (driftFactor() * carSpeed * Math.cos(Math.toRadians(carA)));
            carY -= (float) (carSpeed * Math.sin(Math.toRadians(carA + carTurn))) + (float) (driftFactor() * carSpeed * Math.sin(Math.toRadians(carA)));
            carA += carTurn;
            modifCos = carX;
            modifSin = carY;
            reverseMesh.setTranslation(carX, carY, carZ - 0.5F);
            reverseMesh.postRotate(carTurn, 0.0F, 1.0F, 0.0F);
            if (!rightIdle || !leftIdle) {
                if (Math.abs(camLag) < 20.0F) {
                    camLag += carTurn;
                    camera.setTranslation(carX - 0.2F - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                } else {
                    camera.setTranslation(carX - 0.2F - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                    camera.postRotate(carTurn, 0.0F, 1.0F, 0.0F);
                    if (Math.abs(carTurn) < 12.0F) {
                        carTurn = 4.0F * steerDir;
                    }
                }
            }
            if (rightIdle && leftIdle) {
                if (Math.abs(camLag) > 0.0F) {
                    if (camLag > 0.0F) {
                        if (camLag >= 1.0F) {
                            camera.setTranslation(carX - 0.2F - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                            camera.postRotate(1.0F, 0.0F, 1.0F, 0.0F);
                            camLag -= 1.0F;
                        } else {
                            camera.setTranslation(carX - 0.2F - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                            camera.postRotate(camLag, 0.0F, 1.0F, 0.0F);
                            camLag = 0.0F;
                        }
                    } else if (camLag <= -1.0F) {
                        camera.setTranslation(carX - 0.2F - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                        camera.postRotate(-1.0F, 0.0F, 1.0F, 0.0F);
                        camLag += 1.0F;
                    } else {
                        camera.setTranslation(carX - 0.2F - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                                carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                        camera.postRotate(camLag, 0.0F, 1.0F, 0.0F);
                        camLag = 0.0F;
                    }
                } else {
                    carTurn = 0.0F;
                    camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                            carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                }
            }
        }
        if (raceEnded) {
            // camera circles the car after the finish
            if (finishCamDrop < 0.4F) {
                finishCamDrop += 0.05F;
            }
            camPosZ = 5.0F - finishCamDrop;
            // The orbit angle falls 6 degrees per frame while the camera yaws 6 to keep facing the
            // car: a full circle every 60 frames.
            finishAngle -= 6;
            camera.postRotate(6.0F, 0.0F, 1.0F, 0.0F);
            cameraYaw += 6.0F;
            camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - finishAngle))),
                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - finishAngle))), carZ - finishCamDrop);
        }
        // intro camera fly-around
        if (introTicks > 0.0F) {
            // First intro frame: the camera turns 180 degrees to look back toward the car.
            if (introTicks == 30.0F) {
                camera.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            }
            // introAngle grows by 10% per frame from 2, so the camera pulls away as 1.5 /
            // sin(introAngle). After 30 frames it is about 35 degrees and the distance about 2.6.
            introAngle += introAngle / 10.0F;
            // On the first frame introAngle is 2.2, so the distance is 1.5 / sin(2.2°), about 39
            // units, and it shrinks each frame as the angle grows. The orbit is centred 3 units
            // behind the car along its heading.
            camPosZ = (float) (1.5 / Math.sin(Math.toRadians(introAngle)));
            introTicks -= 1.0F;
            camera.setTranslation(carX - (float) (3.0 * Math.cos(Math.toRadians(carA)))
                    - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation + introAngle + 180.0F))),
                    carY - (float) (3.0 * Math.sin(Math.toRadians(carA)))
                    - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation + introAngle + 180.0F))), carZ);
        }
        // End of the fly-in: the camera is put 5 units (plus camDistExtra) ahead of the car along
        // carA + intRotation.
        if (introTicks == 0.0F) {
            camPosZ = 5.0F + camDistExtra;
            camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation + 180.0F))),
                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation + 180.0F))), carZ);
            cameraYaw -= 180.0F;
            introTicks -= 1.0F;
        }
        // Swing: 3 degrees of yaw per frame, with the position angle carA + intRotation - 180 +
        // 3·introTicks; at introTicks -60 that is carA + intRotation - 360, the chase position
        // behind the car.
        if (introTicks > -60.0F && introTicks < 0.0F) {
            introTicks -= 1.0F;
            camera.postRotate(-3.0F, 0.0F, 1.0F, 0.0F);
            cameraYaw -= 3.0F;
            camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - 180.0F + 3.0F * introTicks))),
                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - 180.0F + 3.0F * introTicks))), carZ);
        }
        // The first frame clears the whole canvas and records the car's starting orientation.
        if (needsRepaint) {
            carGroup.getOrientation(carOrientation);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            needsRepaint = false;
        }
        // The 3D frame is drawn first; bindTarget and releaseTarget must pair, and all 2D HUD
        // drawing comes after the release.
        g3d.bindTarget(graphics);
        g3d.setViewport(0, 0, getWidth(), getHeight());
        g3d.render(track);
        g3d.releaseTarget();
        graphics.setColor(255, 0, 0);
        if (inCarView) {
            // Anchor 36 is BOTTOM | LEFT, pinning the cockpit image to the bottom-left corner.
            graphics.drawImage(inCarImg, 0, getHeight(), 36);
        }
        // A boost adds 2 per frame to boostLevel up to 44, and it decays by 2 every fifth unpaused
        // frame.
        if (boostLevel <= 42 && boosting) {
            if (carSpeed < maxSpeed - 0.2F) {
                carSpeed += startAccel * 2.0F;
            }
            boostLevel += 2;
        }
        if (!paused && !raceEnded) {
            if (boostDecayTicks < 4) {
                boostDecayTicks++;
            } else {
                boostDecayTicks = 0;
                if (boostLevel > 0) {
                    boostLevel -= 2;
                }
            }
        }
        if (carSpeed * 40.0F > 140.0F) {
            // The shown speed is carSpeed * 40. First gear covers up to 140, and each further 30
            // adds a gear. Example: carSpeed 5 is 200, so the gear is 2 + 60 / 30 = 4.
            // gearRpmFactor, gearSpeedStep and gearImgs hold 7 entries, so carGear must stay
            // between 1 and 7.
            carGear = 2 + (int) ((carSpeed * 40.0F - 140.0F) / 30.0F);
        } else {
            carGear = 1;
        }
        // Within a gear the value climbs with speed and drops at each gear change, since the
        // offset steps up: at shown speed 169 (gear 2) it is 100 + 20 × (169 - 100) = 1480, and at
        // 170 (gear 3) 100 + 20 × (170 - 129) = 920.
        carRPM = (int) (100.0F + gearRpmFactor[carGear - 1] * (carSpeed * 40.0F - carGear * gearSpeedStep[carGear - 1]));
        // Before the start the gear is held at 1 and startRevs follows the up key.
        if (!raceRunning) {
            if (revving) {
                if (startRevs < 8000) {
                    startRevs += 700;
                }
            } else if (startRevs > 30) {
                startRevs -= 700;
            } else {
                startRevs = 0;
            }
            carGear = 1;
        } else {
            startRevs = 0;
        }
        // Integer division: carRPM 900 gives 21.
        needleAngle = carRPM / 42;
        graphics.setColor(0, 0, 0);
        graphics.setColor(0, 0, 0);
        graphics.setColor(255, 0, 0);
        // Outside the cockpit the instruments are drawn with the origin moved by (-48, -48), which
        // is undone afterwards; anchor 20 is TOP | LEFT.
        if (!inCarView) {
            graphics.translate(-48, -48);
            graphics.drawImage(speedometerImg, tachometerX, tachometerY, 20);
            // The bar count is 11 * carRPM / 1500. rpmBarColors has 11 entries, so carRPM must
            // stay below about 1637 or the index runs past the table.
            for (int i = 0; i < 11 * carRPM / 1500; i++) {
                // At carRPM 900 the loop draws 11 × 900 / 1500 = 6 bars.
                graphics.drawImage(rpmBarImgs[rpmBarColors[i]], tachometerX + 5 + i * 4, tachometerY + rpmBarImgs[rpmBarColors[i]].getHeight() + 2, 36);
            }
            graphics.drawImage(gearImgs[carGear - 1], 162, 172, 20);
            // The speed is split into hundreds, tens and units. For example, 200 gives 2, 0, 0.
            // Each digit indexes the ten-entry speedDigitImgs.
            speedDigits[0] = (int) (carSpeed * 40.0F) / 100;
            speedDigits[1] = (int) (carSpeed * 40.0F) % 100 / 10;
            speedDigits[2] = (int) (carSpeed * 40.0F) % 100 % 10;
            // Anchor 24 is TOP | RIGHT, so the digits' right edges sit at x 108, 116 and 124.
            graphics.drawImage(speedDigitImgs[speedDigits[0]], 108, 189, 24);
            graphics.drawImage(speedDigitImgs[speedDigits[1]], 116, 189, 24);
            graphics.drawImage(speedDigitImgs[speedDigits[2]], 124, 189, 24);
            graphics.translate(48, 48);
        } else {
            speedDigits[0] = (int) (carSpeed * 40.0F) / 100;
            speedDigits[1] = (int) (carSpeed * 40.0F) % 100 / 10;
            speedDigits[2] = (int) (carSpeed * 40.0F) % 100 % 10;
            // In the cockpit only the speed digits are drawn, shifted by (-24, -43).
            graphics.translate(-24, -43);
            graphics.drawImage(speedDigitImgs[speedDigits[0]], 84, 174, 24);
            graphics.drawImage(speedDigitImgs[speedDigits[1]], 92, 174, 24);
            graphics.drawImage(speedDigitImgs[speedDigits[2]], 100, 174, 24);
            graphics.translate(24, 43);
            graphics.setColor(255, 0, 0);
            // The steering marker sits on a circle of radius 35 around (60, height - 6), turned by
            // -10 degrees per unit of carTurn: carTurn 4 puts it about 22 pixels left of and 26
            // above that centre.
            if (carTurn > 0.0F) {
                graphics.drawImage(steeringImg, 60 + (int) (35.0 * Math.sin(Math.toRadians(-carTurn * 10.0F))),
                        getHeight() - (int) (35.0 * Math.cos(Math.toRadians(-carTurn * 10.0F))) - 6, 20);
            } else {
                graphics.drawImage(steeringImg, 60 + (int) (35.0 * Math.sin(Math.toRadians(-carTurn * 10.0F))),
                        getHeight() - (int) (35.0 * Math.cos(Math.toRadians(-carTurn * 10.0F))) - 6, 20);
            }
        }
        if (wrongWay) {
            // Anchor 17 is TOP | HCENTER, centring these images at y 30.
            graphics.drawImage(wrongWayImg, getWidth() / 2, 30, 17);
        }
        if (trkDir) {
            if (turnRight) {
                graphics.drawImage(rightImg, getWidth() / 2, 30, 17);
            }
            if (turnLeft) {
                graphics.drawImage(leftImg, getWidth() / 2, 30, 17);
            }
        } else {
            if (turnLeft) {
                graphics.drawImage(leftImg, getWidth() / 2, 30, 17);
            }
            if (turnRight) {
                graphics.drawImage(rightImg, getWidth() / 2, 30, 17);
            }
        }
        // start lights
        if (!raceRunning && countdownActive) {
            // Counts every frame before the start, paused or not: frames 21 to 80 show the first
            // light image in all five lamps, 81 to 99 the second, and frame 100 starts the race.
            countdown++;
            if (countdown <= 80 && countdown > 20) {
                // The lamps start at x = width/2 - 26, then four more 11 pixels apart from width/2
                // - 14.
                graphics.drawImage(startLightsImg, getWidth() / 2, 30, 17);
                graphics.drawImage(firstLightImg, getWidth() / 2 - 28 + 2, 32, 20);
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(firstLightImg, getWidth() / 2 - 28 + 14 + i * 11, 32, 20);
                }
            }
            if (countdown < 100 && countdown > 80) {
                graphics.drawImage(startLightsImg, getWidth() / 2, 30, 17);
                graphics.drawImage(secondLightImg, getWidth() / 2 - 28 + 2, 32, 20);
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(secondLightImg, getWidth() / 2 - 28 + 14 + i * 11, 32, 20);
                }
            }
            if (countdown == 100) {
                countdownActive = false;
                // If the lights end while paused, the race stays stopped, and resuming then sets
                // raceRunning.
                raceRunning = !paused;
                startTime = (int) System.currentTimeMillis();
                // Time paused before the start is not race time.
                pausedTime = 0;
                pauseStart = startTime;
            }
        }
        if (Formula.getInstance().musicOn) {
            // Frames per second from this frame's time: 50 ms gives 20.
            fps = 1000 / ((int) System.currentTimeMillis() - lastFrameTime);
            if (fps >= 10) {
                fpsDigits[0] = fps / 10 + 100;
                fpsDigits[1] = fps % 10 + 100;
            } else {
                fpsDigits[0] = 0;
                fpsDigits[1] = fps + 100;
            }
        }
        if (raceRunning) {
            // Race clock digits: raceTime 83450 ms gives 0 1, 2 3, 4 5, read as 01:23:45.
            currentTimeMillis = (int) System.currentTimeMillis();
            raceTime = currentTimeMillis - startTime - pausedTime;
            timeDigits[0] = raceTime / 1000 / 60 / 10;
            timeDigits[1] = raceTime / 1000 / 60 % 10;
            timeDigits[2] = raceTime / 1000 % 60 / 10;
            timeDigits[3] = raceTime / 1000 % 60 % 10;
            timeDigits[4] = (currentTimeMillis - startTime - pausedTime) % 1000 / 100;
            timeDigits[5] = (currentTimeMillis - startTime - pausedTime) % 1000 % 100 / 10;
            // totalDigits holds the clock digits at 0, 1, 3, 4, 6 and 7 in drawing order; slots 2
            // and 5 are not drawn.
            totalDigits[0] = timeDigits[0];
            totalDigits[1] = timeDigits[1];
            totalDigits[2] = 113;
            totalDigits[3] = timeDigits[2];
            totalDigits[4] = timeDigits[3];
            totalDigits[5] = 113;
            totalDigits[6] = timeDigits[4];
            totalDigits[7] = timeDigits[5];
            // The lap clock uses the same split on raceTime - lapStart.
            lapDigits[0] = (raceTime - lapStart) / 1000 / 60 / 10;
            lapDigits[1] = (raceTime - lapStart) / 1000 / 60 % 10;
            lapDigits[2] = (raceTime - lapStart) / 1000 % 60 / 10;
            lapDigits[3] = (raceTime - lapStart) / 1000 % 60 % 10;
            lapDigits[4] = (currentTimeMillis - startTime - pausedTime - lapStart) % 1000 / 100;
            lapDigits[5] = (currentTimeMillis - startTime - pausedTime - lapStart) % 1000 % 100 / 10;
            bestDigits[0] = bestLap / 1000 / 60 / 10;
            bestDigits[1] = bestLap / 1000 / 60 % 10;
            bestDigits[2] = bestLap / 1000 % 60 / 10;
            bestDigits[3] = bestLap / 1000 % 60 % 10;
            bestDigits[4] = bestLap % 1000 / 100;
            bestDigits[5] = bestLap % 1000 % 100 / 10;
        }
        // After the finish the best lap digits are refreshed every frame for the results box.
        if (showBest) {
            bestDigits[0] = bestLap / 1000 / 60 / 10;
            bestDigits[1] = bestLap / 1000 / 60 % 10;
            bestDigits[2] = bestLap / 1000 % 60 / 10;
            bestDigits[3] = bestLap / 1000 % 60 % 10;
            bestDigits[4] = bestLap % 1000 / 100;
            bestDigits[5] = bestLap % 1000 % 100 / 10;
        }
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // The lap and total clocks are drawn with the origin moved 48 left; glyphs 10 to 13 are
        // the labels and separators between the digit pairs.
        graphics.translate(-48, 0);
        graphics.drawImage(fontImg[12], 99, 4, 20);
        graphics.drawImage(fontImg[lapDigits[0]], 107, 4, 20);
        graphics.drawImage(fontImg[lapDigits[1]], 115, 4, 20);
        graphics.drawImage(fontImg[11], 123, 4, 20);
        graphics.drawImage(fontImg[lapDigits[2]], 131, 4, 20);
        graphics.drawImage(fontImg[lapDigits[3]], 139, 4, 20);
        graphics.drawImage(fontImg[10], 147, 4, 20);
        graphics.drawImage(fontImg[lapDigits[4]], 155, 4, 20);
        graphics.drawImage(fontImg[lapDigits[5]], 163, 4, 20);
        graphics.drawImage(fontImg[13], 99, 12, 20);
        graphics.drawImage(fontImg[totalDigits[0]], 107, 12, 20);
        graphics.drawImage(fontImg[totalDigits[1]], 115, 12, 20);
        graphics.drawImage(fontImg[11], 123, 12, 20);
        graphics.drawImage(fontImg[totalDigits[3]], 131, 12, 20);
        graphics.drawImage(fontImg[totalDigits[4]], 139, 12, 20);
        graphics.drawImage(fontImg[10], 147, 12, 20);
        graphics.drawImage(fontImg[totalDigits[6]], 155, 12, 20);
        graphics.drawImage(fontImg[totalDigits[7]], 163, 12, 20);
        graphics.translate(48, 0);
        // Lap counter: 0 and the lap number, glyph 14, then 0 and 3 for the three laps.
        graphics.drawImage(fontImg[0], 6, 5, 20);
        graphics.drawImage(fontImg[lap], 14, 5, 20);
        graphics.drawImage(fontImg[14], 22, 5, 20);
        graphics.drawImage(fontImg[0], 30, 5, 20);
        graphics.drawImage(fontImg[3], 38, 5, 20);
        if (!inCarView) {
            // Damage diagram, in the outside view only, with the origin moved 48 up.
            graphics.translate(0, -48);
            graphics.drawImage(damage1Img, 6, 165, 20);
            for (int i = 0; i < 4; i++) {
                // Parts 0 to 3 use the vertical strips (damageImgs 0 and 1) and part 4 the horizontal
                // ones (damageImgs 2 and 3). The x and y offsets come from damageParts.
                if (damageParts[i][0] != 0) {
                    graphics.drawImage(damageImgs[damageParts[i][0] - 1], 6 + damageParts[i][1], 165 + damageParts[i][2], 20);
                }
            }
            // Level 1 of part 4 draws damageImgs 2 and level 2 draws damageImgs 3, while levels 1
            // and 2 of parts 0 to 3 draw entries 0 and 1.
            if (damageParts[4][0] != 0) {
                graphics.drawImage(damageImgs[damageParts[4][0] + 1], 6 + damageParts[4][1], 165 + damageParts[4][2], 20);
            }
            graphics.translate(0, 48);
        }
        if (paused) {
            // The translucent box starts at y = 39 + menuOffsetY; drawRGB with processAlpha true
            // blends imgData over the scene.
            graphics.drawRGB(imgData, 0, 122, 4, 59 + menuOffsetY + 5 + 2 - 27, 122, 95, true);
            graphics.setColor(130, 130, 130);
            graphics.drawRoundRect(1, 59 + menuOffsetY + 5 + 2 - 27, 124, 95, 20, 20);
            graphics.setColor(230, 230, 230);
            graphics.drawRoundRect(3, 61 + menuOffsetY + 5 + 2 - 27, 120, 91, 20, 20);
            // Text rows sit at y 65, 85, 105 and 125 after the translate, and the cursor at 74 +
            // 20·menuItem - 9 lines up with row menuItem. Row 3 shows the vibration setting, text
            // 6 plus vibrationIndex.
            graphics.translate(-20, -22);
            pauseTicks++;
            if (!carWrecked) {
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[12], 39, 66, 20);
                graphics.drawString(texts[13], 39, 86, 20);
                graphics.drawString(texts[14], 39, 106, 20);
                graphics.drawString(texts[30] + ": " + texts[6 + Formula.getInstance().vibrationIndex], 39, 126, 20);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[12], 38, 65, 20);
                graphics.drawString(texts[13], 38, 85, 20);
                graphics.drawString(texts[14], 38, 105, 20);
                graphics.drawString(texts[30] + ": " + texts[6 + Formula.getInstance().vibrationIndex], 39, 126, 20);
                graphics.setColor(255, 0, 0);
                graphics.drawString(">", 28, 74 + 20 * menuItem - 9, 20);
                graphics.setColor(255, 255, 255);
            } else if (Formula.getInstance().retryEnabled) {
                // Wreck box with retry: four rows, but the cursor is drawn one row lower, so
                // menuItem 1 and 2 point at the third and fourth rows, texts 13 and 14.
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[36], 89, 66, 17);
                graphics.drawString(texts[37], 89, 86, 17);
                graphics.drawString(texts[13], 88, 106, 17);
                graphics.drawString(texts[14], 88, 126, 17);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[36], 88, 65, 17);
                graphics.drawString(texts[37], 88, 85, 17);
                graphics.drawString(texts[13], 88, 105, 17);
                graphics.drawString(texts[14], 88, 125, 17);
                graphics.setColor(255, 0, 0);
                graphics.drawString(">", 28, 74 + 20 * (menuItem + 1) - 9, 20);
                graphics.setColor(255, 255, 255);
            } else {
                // Wreck box without retry: only the two message lines, and menuItem is forced to 2
                // so select leads to the menu.
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[36], 86, 86, 17);
                graphics.drawString(texts[37], 86, 106, 17);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[36], 85, 85, 17);
                graphics.drawString(texts[37], 85, 106, 17);
                menuItem = 2;
            }
            graphics.translate(20, 22);
        }
        if (raceEnded) {
            // Results box over the same translucent area: the best lap as mm:ss:hh and the place
            // image.
            graphics.setColor(0, 0, 0);
            graphics.drawRGB(imgData, 0, 122, 4, 59 + menuOffsetY + 5 + 2 - 27, 122, 95, true);
            graphics.setColor(130, 130, 130);
            graphics.drawRoundRect(1, 59 + menuOffsetY + 5 + 2 - 27, 124, 95, 20, 20);
            graphics.setColor(230, 230, 230);
            graphics.drawRoundRect(3, 61 + menuOffsetY + 5 + 2 - 27, 120, 91, 20, 20);
            graphics.translate(-27, -7);
            graphics.setColor(255, 100, 100);
            graphics.drawString("" + bestDigits[0] + bestDigits[1] + ":" + bestDigits[2] + bestDigits[3] + ":" + bestDigits[4]
                    + bestDigits[5], 88, 97, 17);
            graphics.setColor(255, 255, 255);
            graphics.drawString("Best Lap:", 88, 82, 17);
            // First place on level 3 shows the winner image; on the other tracks, the first-place
            // image.
            if (playerFirst) {
                if (trackNum >= 2) {
                    graphics.drawImage(winnerImg, 59, 47, 20);
                } else {
                    graphics.drawImage(placeImg[0], 59, 47, 20);
                }
            } else if (playerSecond) {
                graphics.drawImage(placeImg[1], 59, 47, 20);
            } else {
                graphics.drawImage(placeImg[2], 59, 47, 20);
            }
            if (finishTicks % 2 == 0) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(255, 0, 0);
            }
            graphics.translate(27, 7);
        }
        // Marks the end of this frame for the next fps figure.
        lastFrameTime = (int) System.currentTimeMillis();
    }

    /**
     * Key releases end steering, braking and pre-start revving. In reverse, the left and right
     * keys swap which idle flag they set back, matching the swap in keyPressed.
     */
    public final void keyReleased(int keyCode) {
        // Beside the number keys, the negative codes are the device's direction and select keys.
        if (keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) {
            if (!carReverse) {
                if (!rightIdle) {
                    turnDirY = 0.0F;
                    turnDirX = 0.0F;
                    rightIdle = true;
                }
            } else if (!leftIdle) {
                turnDirY = 0.0F;
                turnDirX = 0.0F;
                leftIdle = true;
            }
        }
        // Releasing the brake while moving turns acceleration back on, so the car drives on
        // without the up key.
        if (keyCode == -60 || keyCode == KEY_NUM8 || keyCode == -2) {
            braking = false;
            if (carSpeed != 0.0F) {
                accelerating = true;
            }
        }
        if ((keyCode == -59 || keyCode == KEY_NUM2 || keyCode == -1) && !raceRunning) {
            revving = false;
        }
        if (keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) {
            if (carReverse) {
                if (!rightIdle) {
                    turnDirY = 0.0F;
                    turnDirX = 0.0F;
                    rightIdle = true;
                    return;
                }
            } else if (!leftIdle) {
                turnDirY = 0.0F;
                turnDirX = 0.0F;
                leftIdle = true;
            }
        }
    }

    /**
     * Handles steering, pedals, menu navigation, pause, select and the view toggle. Each branch
     * only updates fields that the next paint acts on, apart from the screen switches through
     * Formula.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) {
            // On the vibration row of the pause box, left and right toggle vibrationIndex between
            // 0 and 1.
            if (paused && menuItem == 3) {
                if (Formula.getInstance().vibrationIndex == 0) {
                    Formula.getInstance().vibrationIndex = 1;
                } else {
                    Formula.getInstance().vibrationIndex = 0;
                }
            }
            // Steering starts only while the race runs and the other steering key is up; the
            // heading at that moment is stored in turnDirX and turnDirY.
            if (raceRunning) {
                if (!carReverse) {
                    if (leftIdle) {
                        if (!wheelSkid) {
                            steerDir = -1.0F;
                            turnDirX = (float) Math.cos(Math.toRadians(carA));
                            turnDirY = (float) Math.sin(Math.toRadians(carA));
                        }
                        rightIdle = false;
                    }
                } else if (rightIdle) {
                    if (!wheelSkid) {
                        steerDir = 1.0F;
                        turnDirX = (float) Math.cos(Math.toRadians(carA));
                        turnDirY = (float) Math.sin(Math.toRadians(carA));
                    }
                    leftIdle = false;
                }
            }
        }
        if (keyCode == -60 || keyCode == KEY_NUM8 || keyCode == -2) {
            // Forward, the down key brakes; pressed at a standstill while racing, it switches to
            // reverse: carA turns 180 degrees, intRotation compensates so the camera stays put,
            // and the car starts backing up. In reverse, down accelerates.
            if (!paused && !raceEnded) {
                if (!carReverse) {
                    braking = true;
                    accelerating = false;
                    if (carSpeed == 0.0F && raceRunning) {
                        carA += 180.0F;
                        intRotation -= 180.0F;
                        carReverse = true;
                        canDrive = true;
                        wheelSkid = false;
                        accelerating = true;
                        braking = false;
                        standing = false;
                    }
                } else {
                    canDrive = true;
                    wheelSkid = false;
                    accelerating = true;
                    standing = false;
                }
            }
            // In the pause box, down moves the cursor with wraparound: 0 to 3 in the normal box, 1
            // to 2 in the wreck box with retry.
            if (!paused) {
                if (raceEnded) {
                    if (resultPage == 1) {
                        resultPage = 0;
                    } else {
                        resultPage = 1;
                    }
                }
            } else if (!carWrecked) {
                if (menuItem < 3) {
                    menuItem++;
                } else {
                    menuItem = 0;
                }
            } else if (Formula.getInstance().retryEnabled) {
                if (menuItem < 2) {
                    menuItem++;
                } else {
                    menuItem = 1;
                }
            }
        }
        if (keyCode == -59 || keyCode == KEY_NUM2 || keyCode == -1) {
            if (raceEnded) {
                if (resultPage == 1) {
                    resultPage = 0;
                } else {
                    resultPage = 1;
                }
            }
            // Forward, up accelerates, but only while racing and either at a standstill or once
            // standing is cleared. In reverse, up brakes, and at a standstill switches back to
            // forward driving.
            if (!paused && !raceEnded) {
                if (!raceRunning && !raceEnded) {
                    revving = true;
                }
                if (!carReverse) {
                    if ((carSpeed == 0.0F || !standing) && raceRunning) {
                        canDrive = true;
                        wheelSkid = false;
                        accelerating = true;
                        standing = false;
                    }
                } else {
                    braking = true;
                    accelerating = false;
                    if (carSpeed == 0.0F) {
                        carA += 180.0F;
                        intRotation -= 180.0F;
                        carReverse = false;
                        braking = false;
                        canDrive = true;
                        wheelSkid = false;
                        accelerating = true;
                        standing = false;
                    }
                }
            } else if (!carWrecked) {
                // Up in the pause box moves the cursor back with the same wraparound.
                if (menuItem > 0) {
                    menuItem--;
                } else {
                    menuItem = 3;
                }
            } else if (Formula.getInstance().retryEnabled) {
                if (menuItem > 1) {
                    menuItem--;
                } else {
                    menuItem = 2;
                }
            }
        }
        if (keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) {
            if (paused && menuItem == 3) {
                if (Formula.getInstance().vibrationIndex == 0) {
                    Formula.getInstance().vibrationIndex = 1;
                } else {
                    Formula.getInstance().vibrationIndex = 0;
                }
            }
            if (raceRunning) {
                if (carReverse) {
                    if (leftIdle) {
                        if (!wheelSkid) {
                            steerDir = -1.0F;
                            turnDirX = (float) Math.cos(Math.toRadians(carA));
                            turnDirY = (float) Math.sin(Math.toRadians(carA));
                        }
                        rightIdle = false;
                    }
                } else if (rightIdle) {
                    if (!wheelSkid) {
                        steerDir = 1.0F;
                        turnDirX = (float) Math.cos(Math.toRadians(carA));
                        turnDirY = (float) Math.sin(Math.toRadians(carA));
                    }
                    leftIdle = false;
                }
            }
        }
        // Select: after the finish it leads to the panel after a championship win on levels 1 and
        // 2, and to the menu otherwise. In the pause box it acts on the selected row.
        if (keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5) {
            if (!paused) {
                if (raceEnded) {
                    if (Formula.getInstance().championship) {
                        if (playerFirst) {
                            if (trackNum >= 2) {
                                Formula.getInstance().showMenu();
                            } else {
                                Formula.getInstance().showPanel();
                            }
                        } else {
                            Formula.getInstance().showMenu();
                        }
                    } else {
                        Formula.getInstance().showMenu();
                    }
                }
            } else {
                // Resume rows: the paused time is added to pausedTime and the saved speed
                // restored; the race restarts only if the lights have already gone out.
                if (menuItem == 0 || menuItem == 3 || menuItem == 4) {
                    pauseEnd = (int) System.currentTimeMillis();
                    pausedTime += pauseEnd - pauseStart;
                    paused = false;
                    carSpeed = savedSpeed;
                    raceRunning = !countdownActive;
                }
                // Row 1 opens the panel; row 2 restarts the music if it is loaded and goes to the
                // menu.
                if (menuItem == 1) {
                    Formula.getInstance().showPanel();
                }
                if (menuItem == 2) {
                    if (Formula.getInstance().musicLoaded) {
                        Formula.getInstance().playMusic();
                    }
                    Formula.getInstance().showMenu();
                }
            }
        }
        if (keyCode == -6) {
            // Pause toggle, allowed after frame 40 of the countdown and never once wrecked or
            // finished. Pausing saves and zeroes the speed and stops the clock; unpausing adds the
            // pause length to pausedTime.
            pauseTicks = 0;
            if (!carWrecked && !raceEnded && countdown > 40) {
                if (!paused) {
                    pauseStart = (int) System.currentTimeMillis();
                    paused = true;
                    savedSpeed = carSpeed;
                    carSpeed = 0.0F;
                    raceRunning = false;
                    pauseTicks = 0;
                } else {
                    pauseEnd = (int) System.currentTimeMillis();
                    pausedTime += pauseEnd - pauseStart;
                    paused = false;
                    carSpeed = savedSpeed;
                    raceRunning = !countdownActive;
                }
            }
        }
        // Toggles the in-car view, only while the race clock runs.
        if (keyCode == -7 && raceRunning) {
            // toggle in-car view
            if (!inCarView) {
                inCarView = true;
                // The in-car view lowers the car and camera by inCarDrop and hides the body and wheels.
                // Leaving the view must add the same amount back.
                carZ -= inCarDrop;
                heightCar -= inCarDrop;
                // camPosZ 0 puts the camera at the car's position, and hiding the body and wheels
                // keeps them out of view.
                camPosZ = 0.0F;
                carBody.setRenderingEnable(false);
                for (int i = 0; i < 4; i++) {
                    wheels[i].setRenderingEnable(false);
                }
                camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                        carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
                return;
            }
            // Back to the chase view: heights restored, camera distance from the speed again, body
            // and wheels shown.
            inCarView = false;
            carZ += inCarDrop;
            heightCar += inCarDrop;
            camPosZ = (5.0F + camDistExtra) * (1.0F + carSpeed / 20.0F);
            carBody.setRenderingEnable(true);
            for (int i = 0; i < 4; i++) {
                wheels[i].setRenderingEnable(true);
            }
            camera.setTranslation(carX - (float) (camPosZ * Math.cos(Math.toRadians(carA + intRotation - camLag))),
                    carY - (float) (camPosZ * Math.sin(Math.toRadians(carA + intRotation - camLag))), carZ);
        }
    }

    private float driftFactor() {
        return 0.0F;
    }

    /**
     * Approximates acos by bisection on [0, pi].
     */
    private static float arcCos(float value) {
        // Bisection starts at pi/2 with step pi/2. Cosine falls over [0, pi], so a value below
        // cos(angle) means the angle is too small. Each pass halves the step first and the loop
        // stops once it is not above 0.314, so only three corrections run: pi/4, pi/8 and pi/16.
        // The result is pi/2 ± pi/4 ± pi/8 ± pi/16; for example, value 1 comes out as pi/16, about
        // 11.25 degrees.
        float angle = 1.5707964F;
        float step = 1.5707964F;
        float minStep = 0.31415927F;
        do {
            step /= 2.0F;
            float cos = (float) Math.cos(angle);
            if (value < cos) {
                angle += step;
            }
            if (value > cos) {
                angle -= step;
            }
            // An exact match sets the step to minStep, which ends the loop.
            if (value == cos) {
                step = minStep;
            }
        } while (step > minStep);
        return angle;
    }

    /**
     * Acceleration falls with the square root of the speed fraction: with accel 0.23 and maxSpeed
     * 8, speed 2 gives 0.23 × (1 - 0.5) = 0.115, speed 8 gives 0, and any speed above maxSpeed
     * gives a negative value.
     */
    private float accelerationAt(float speed) {
        return accel * (1.0F - (float) Math.sqrt(speed / maxSpeed));
    }
}
