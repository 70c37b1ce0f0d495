/*
 * Loads a numbered track resource into a ring of segments, builds the road geometry and a 50x50
 * minimap, places four racers on a starting grid, and then runs the per-tick race loop: countdown,
 * physics, live ranking, a chase camera, finish bookkeeping and choosing which faces to draw.
 * loadTrack must run before update or paint, because both index the segments, cars, camera and
 * rank buffers it allocates; release drops them again. Game.phase drives the flow: 1, then 2, then
 * 4 (countdown, then raceStarted), then 5 once the player's car finishes. progress counts ticks
 * up, or in gameMode 2 counts down from initialProgress, and the race ends when it goes below
 * zero. Results, records and unlock bits are written into static Game fields.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceTrack {
   /**
    * Decremented by one per started tick and clamped at zero; paint reads its ranges 21 to 16, 15
    * to 7 and 6 to 1 to slide a lap banner in, hold it centred, and slide it on.
    */
   public int lapFlashTimer;
   /**
    * Shared counter: counts the 49 countdown ticks in phase 4 before the start, then restarts at
    * -1 on finish and counts up to 100 in phase 5 before the ranking table appears.
    */
   private int tickCount;
   /**
    * Colour table read from the track file; road quads alternate entries 0 and 1, so the file must
    * hold at least two colours.
    */
   private int[] roadColors;
   /**
    * False during loading and the countdown; it gates progress counting, the lap timer and the
    * camera's chase logic.
    */
   public boolean raceStarted;
   /**
    * Closed ring of track pieces: the piece after index pointCount - 1 is index 0 everywhere in
    * this class.
    */
   public Segment[] segments;
   /**
    * Number of segments, read from the file; equal to segments.length after loading.
    */
   public int pointCount;
   /**
    * Race clock in ticks; paint shows progress * 50 through Game.splitTime.
    */
   public int progress;
   /**
    * One racer per character index; the player's car is always cars[Game.selectedCharacter].
    */
   public Racer[] cars;
   public int carCount;
   public SceneRenderer camera;
   /**
    * Scratch vectors reused by updateCamera every tick rather than allocated per frame: flat eye,
    * flat racer and ideal camera spot.
    */
   private Vec3 offsetA;
   private Vec3 offsetB;
   private Vec3 offsetC;
   private Vec3 cameraPos;
   /**
    * Camera distance behind the car; 850 while racing, swept between about 790 and 2410 by
    * cameraStep after the player finishes.
    */
   private int cameraDist;
   private int cameraStep;
   private boolean raceOver;
   private byte lapState;
   /**
    * Per-track rank quoted in the failure dialog of the ranking screen.
    */
   private static int[] requiredRanks;
   /**
    * Set while a faster rival just behind the player is close; cleared when that rival is 15000
    * units away or has moved ahead.
    */
   private boolean overtaking;
   private int overtakeTarget;
   /**
    * Filled once at the finish with a team value per place; drawRanking reads one entry per row.
    */
   private int[] finishOrder;
   public static final int[] progressSteps;
   /**
    * Per-track limits: outside gameMode 2, columns 0, 2 and 4 are the finishTick limits for one,
    * two and three stars.
    */
   private static int[][] rankThresholds = new int[][]{
      {2900, 170, 2360, 190, 2000, 210},
      {3300, 270, 2640, 300, 2240, 330},
      {3400, 310, 2960, 345, 2520, 380},
      {3000, 285, 2520, 315, 2200, 350},
      {3000, 240, 2440, 260, 2100, 285},
      {3560, 295, 2920, 325, 2600, 360},
      {3480, 260, 2880, 285, 2560, 315},
      {4200, 280, 3400, 310, 3000, 345},
      {4920, 345, 3840, 380, 3400, 420},
      {3240, 215, 2480, 235, 2100, 260},
      {3900, 280, 3000, 310, 2640, 345},
      {4320, 270, 3400, 305, 2960, 340},
      {3400, 220, 2600, 245, 2240, 270},
      {3800, 240, 3000, 270, 2560, 300},
      {4160, 280, 3320, 315, 2880, 350},
      {3800, 310, 3080, 345, 2640, 380}
   };
   /**
    * Scratch buffers for computeRanks, sized carCount by loadTrack: sort key, distance tiebreak,
    * and car index per unfinished car.
    */
   private int[] ranks;
   private long[] sortKeys;
   private int[] sortIndex;
   /**
    * Minimap pixel coordinates of each segment midpoint, in the 50x50 image space.
    */
   private int[] mapX;
   private int[] mapY;

   static {
      byte[][] layoutA = {{1, 2, 1, 1, 1}, {1, 2, 1, 2, 3}, {1, 2, 4, 3, 2}, {1, 1, 3, 4, 3}, {2, 3, 1, 4, 4},
            {2, 4, 3, 4, 2}, {2, 4, 3, 4, 2}, {3, 4, 2, 4, 3}, {3, 4, 2, 4, 3}, {3, 4, 3, 4, 3}, {3, 4, 3, 4, 3},
            {3, 4, 5, 4, 3}, {3, 4, 5, 4, 3}, {3, 4, 4, 5, 4}, {3, 4, 4, 5, 4}, {5, 4, 3, 4, 5}};
      byte[][] layoutB = {{1, 2, 3, 2, 3}, {3, 2, 3, 2, 3}, {2, 3, 4, 3, 2}, {3, 4, 2, 4, 3}, {2, 3, 4, 4, 4},
            {3, 4, 4, 4, 3}, {3, 4, 4, 4, 3}, {3, 4, 5, 4, 3}, {3, 4, 5, 4, 3}, {3, 4, 5, 4, 4}, {3, 4, 5, 4, 4},
            {3, 4, 4, 5, 5}, {4, 5, 4, 5, 4}, {4, 5, 4, 5, 4}, {5, 4, 5, 4, 5}, {5, 4, 5, 4, 5}};
      // Index is the track; tracks 0 to 3 quote a top-4 finish, down to first place for tracks 13
      // to 15.
      requiredRanks = new int[]{4, 4, 4, 4, 3, 3, 3, 3, 2, 2, 2, 2, 2, 1, 1, 1};
      int[] speedLimits = {200, 250, 150, 175, 175, 200, 80, 115, 115, 150};
      progressSteps = new int[]{5, 10, 28, 46, 64, 82, 100};
      int[] stepsOfSix = {10, 28, 46, 64, 82, 100};
      int[] stepsOfFive = {10, 32, 54, 76, 100};
   }

   /**
    * One flag byte per segment, read from the track file alongside its endpoints.
    */
   public byte[] segmentFlags;
   /**
    * Starting value of progress per track in gameMode 2, from which the clock counts down.
    */
   public static final int[] initialProgress = new int[16];

   static {
      initialProgress[0] = 1440;
      initialProgress[1] = 1440;
      initialProgress[2] = 1480;
      initialProgress[3] = 1480;
      initialProgress[4] = 1700;
      initialProgress[5] = 1560;
      initialProgress[6] = 1560;
      initialProgress[7] = 1920;
      initialProgress[8] = 2360;
      initialProgress[9] = 1440;
      initialProgress[10] = 2080;
      initialProgress[11] = 1960;
      initialProgress[12] = 1440;
      initialProgress[13] = 1880;
      initialProgress[14] = 2080;
      initialProgress[15] = 1880;
   }
   /**
    * Built from the track outline on every load and shared statically; release clears it.
    */
   private static Image minimap;

   /**
    * Only allocates the reused camera vectors; all race state is set up by loadTrack.
    */
   public RaceTrack() {
      this.carCount = 0;
      this.offsetA = new Vec3();
      this.offsetB = new Vec3();
      this.offsetC = new Vec3();
      this.cameraPos = new Vec3();
      this.raceOver = false;
      this.lapState = 0;
      this.overtaking = false;
      this.overtakeTarget = 0;
   }

   /**
    * Builds the whole race from the track file in stages, bumping GameCanvas.screenTicks and
    * repainting between stages so the loading screen can advance. Any exception is printed and
    * swallowed, which leaves the later stages undone and Game.phase unchanged.
    */
   public final void loadTrack() {
      try {
         // The car sprite sheet is loaded first; a failure here is ignored and loading continues.
         Game.carSheet = new Sprite("race", 108, 108);
         System.gc();
      } catch (Exception ignored) {
      }

      ++GameCanvas.screenTicks;
      GameCanvas.instance.repaint();

      try {
         // Resource name is the track number selectedTrack + 1, zero-padded to two digits:
         // selectedTrack 4 gives "/05.track", 11 gives "/12.track".
         DataInputStream input = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/" + (
            Game.selectedTrack + 1 <= 9 ? "0" + (Game.selectedTrack + 1) : "" + (Game.selectedTrack + 1)
         ) + ".track"));
         // File layout: one byte colour count, that many int colours, a short segment count, then
         // per segment four ints and one flag byte.
         int colorCount = input.readByte();
         this.roadColors = new int[colorCount];

         for (int i = 0; i < colorCount; i++) {
            this.roadColors[i] = input.readInt();
         }

         this.pointCount = input.readShort();
         this.segments = new Segment[this.pointCount];
         this.segmentFlags = new byte[this.pointCount];
         byte[] marks = new byte[this.pointCount];

         for (int i = 0; i < this.pointCount; i++) {
            // Each record stores the end pair before the start pair, so the reads are in end-x,
            // end-z, start-x, start-z order.
            long endX = input.readInt();
            long endZ = input.readInt();
            long startX = input.readInt();
            long startZ = input.readInt();
            // All track points sit at y = 0.
            this.segments[i] = new Segment(new Vec3(startX, 0L, startZ), new Vec3(endX, 0L, endZ));
            this.segmentFlags[i] = input.readByte();
            marks[i] = 0;
         }

         Actor marker = new Actor(4);
         // Marker size follows segment 2's length: a length of 900 gives 900 / 180 = 5, so scales
         // 4, 4 and 7; the narrowing cast to byte wraps for very long segments.
         byte scaleX = (byte)(this.segments[2].start.distance(this.segments[2].end) / 180L - 1L);
         byte scaleY = (byte)(this.segments[2].start.distance(this.segments[2].end) / 180L - 1L);
         byte scaleZ = (byte)(this.segments[2].start.distance(this.segments[2].end) / 180L + 2L);
         // Yaw of segment 2, from its z and x deltas, so the marker lines up with the road there.
         short angle = (short)MathUtil.angleOf(
            this.segments[2].end.z - this.segments[2].start.z, this.segments[2].end.x - this.segments[2].start.x
         );
         marker.setTransform(this.segments[2].middle, scaleX, scaleY, scaleZ, angle);
         marker.setModel(ModelData.vertices, ModelData.faces, ModelData.faceColors);
         this.segments[2].addFace(marker);

         // drop empty face slots from the marker segment
         for (int i = 0; i < this.segments[2].faces.length; i++) {
            if (this.segments[2].faces[i] == null) {
               Segment owner = this.segments[2];
               int removeAt = i;
               if (owner.faces != null) {
                  Actor[] remaining = new Actor[owner.faces.length - 1];
                  System.arraycopy(owner.faces, 0, remaining, 0, removeAt);
                  System.arraycopy(owner.faces, removeAt + 1, remaining, removeAt, owner.faces.length - 1 - removeAt);
                  owner.faces = remaining;
               }

               // Stepping back one re-checks slot i, which now holds the element shifted down from
               // i + 1.
               i--;
            }
         }

         ++GameCanvas.screenTicks;
         GameCanvas.instance.repaint();

         // Each segment gets one road quad from its own start and end to the next segment's end
         // and start, so consecutive quads share edges and the last one closes the loop back to
         // segment 0. Colours alternate by index parity; an odd pointCount puts two quads of the
         // same colour together at the seam.
         for (int i = 0; i < this.pointCount; i++) {
            Segment current = this.segments[i];
            Vec3 nextStart = this.segments[i == this.pointCount - 1 ? 0 : i + 1].start;
            Vec3 nextEnd = this.segments[i == this.pointCount - 1 ? 0 : i + 1].end;
            int color = this.roadColors[i % 2];
            Actor road = new Actor(-1);
            // Vertex order start, end, next end, next start walks the quad's perimeter, so face
            // {0, 1, 2, 3} is a single four-sided polygon.
            road.setModel(
               new long[][]{
                  {current.start.x, current.start.y, current.start.z},
                  {current.end.x, current.end.y, current.end.z},
                  {nextEnd.x, nextEnd.y, nextEnd.z},
                  {nextStart.x, nextStart.y, nextStart.z}
               },
               new int[][]{{0, 1, 2, 3}},
               new int[]{color}
            );
            current.addFace(road);
         }

         ++GameCanvas.screenTicks;
         GameCanvas.instance.repaint();
         // The minimap is a top view: segment midpoints projected onto x and z, then fitted into a
         // 50x50 image.
         this.mapX = new int[this.pointCount];
         this.mapY = new int[this.pointCount];
         int minX = (int)this.segments[0].middle.x;
         int maxX = (int)this.segments[0].middle.x;
         int minZ = (int)this.segments[0].middle.z;
         int maxZ = (int)this.segments[0].middle.z;

         for (int i = 0; i < this.pointCount; i++) {
            this.mapX[i] = (int)this.segments[i].middle.x;
            this.mapY[i] = (int)this.segments[i].middle.z;
            if (this.mapX[i] < minX) {
               minX = this.mapX[i];
            }

            if (this.mapX[i] > maxX) {
               maxX = this.mapX[i];
            }

            if (this.mapY[i] < minZ) {
               minZ = this.mapY[i];
            }

            if (this.mapY[i] > maxZ) {
               maxZ = this.mapY[i];
            }
         }

         // One map pixel covers the larger span divided by 40, so the track fits in about 40
         // pixels: spans of 8000 by 4000 give scale 200, which is 40 by 20 pixels. The larger span
         // must be at least 40 units, or scale is 0 and the divisions below throw, which the catch
         // swallows.
         int scale = Math.max((maxX - minX) / 40, (maxZ - minZ) / 40);

         for (int i = 0; i < this.pointCount; i++) {
            // The second term centres the shape: a 20-pixel-high track gets (50 - 20) / 2 = 15
            // pixels of top margin, and a 40-pixel span gets 5.
            this.mapX[i] = (this.mapX[i] - minX) / scale + (50 - (maxX - minX) / scale) / 2;
            this.mapY[i] = (this.mapY[i] - minZ) / scale + (50 - (maxZ - minZ) / scale) / 2;
         }

         int[] pixels = new int[2500];
         Image map = Image.createImage(50, 50);
         Graphics mapGraphics = map.getGraphics();
         mapGraphics.setColor(14540253);

         // Every link, including the closing one from the last point to the first, is stroked nine
         // times, shifted -2 to +2 pixels horizontally and vertically, to give a thick line.
         for (int i = 0; i < this.pointCount; i++) {
            mapGraphics.drawLine(this.mapX[i], this.mapY[i], this.mapX[i == this.pointCount - 1 ? 0 : i + 1], this.mapY[i == this.pointCount - 1 ? 0 : i + 1]);
            mapGraphics.drawLine(
               this.mapX[i] - 1, this.mapY[i], this.mapX[i == this.pointCount - 1 ? 0 : i + 1] - 1, this.mapY[i == this.pointCount - 1 ? 0 : i + 1]
            );
            mapGraphics.drawLine(
               this.mapX[i] - 2, this.mapY[i], this.mapX[i == this.pointCount - 1 ? 0 : i + 1] - 2, this.mapY[i == this.pointCount - 1 ? 0 : i + 1]
            );
            mapGraphics.drawLine(
               this.mapX[i] + 1, this.mapY[i], this.mapX[i == this.pointCount - 1 ? 0 : i + 1] + 1, this.mapY[i == this.pointCount - 1 ? 0 : i + 1]
            );
            mapGraphics.drawLine(
               this.mapX[i] + 2, this.mapY[i], this.mapX[i == this.pointCount - 1 ? 0 : i + 1] + 2, this.mapY[i == this.pointCount - 1 ? 0 : i + 1]
            );
            mapGraphics.drawLine(
               this.mapX[i], this.mapY[i] - 1, this.mapX[i == this.pointCount - 1 ? 0 : i + 1], this.mapY[i == this.pointCount - 1 ? 0 : i + 1] - 1
            );
            mapGraphics.drawLine(
               this.mapX[i], this.mapY[i] - 2, this.mapX[i == this.pointCount - 1 ? 0 : i + 1], this.mapY[i == this.pointCount - 1 ? 0 : i + 1] - 2
            );
            mapGraphics.drawLine(
               this.mapX[i], this.mapY[i] + 1, this.mapX[i == this.pointCount - 1 ? 0 : i + 1], this.mapY[i == this.pointCount - 1 ? 0 : i + 1] + 1
            );
            mapGraphics.drawLine(
               this.mapX[i], this.mapY[i] + 2, this.mapX[i == this.pointCount - 1 ? 0 : i + 1], this.mapY[i == this.pointCount - 1 ? 0 : i + 1] + 2
            );
         }

         // A fresh mutable MIDP image starts white, so after reading back the ARGB pixels only the
         // stroked track differs from the white background.
         map.getRGB(pixels, 0, 50, 0, 0, 50, 50);

         for (int i = 0; i < 2500; i++) {
            // Pixels whose RGB bits are all ones become 0, fully transparent once the image is
            // rebuilt with alpha processing on; only the outline stays visible.
            if ((pixels[i] & 16777215) == 16777215) {
               pixels[i] = 0;
            }
         }

         minimap = Image.createRGBImage(pixels, 50, 50, true);
         ++GameCanvas.screenTicks;
         GameCanvas.instance.repaint();
         this.carCount = 4;
         this.cars = new Racer[this.carCount];
         Vec3[] startSpots = new Vec3[4];

         // Two grid rows are built between segments 1 and 2: pointAt(75) for cars 0 and 1,
         // pointAt(50) for 2 and 3. Across each row, 20 * (2i + 1) gives 20 and 60, and 20 * (2(i
         // - 2) + 2) gives 40 and 80.
         for (int i = 0; i < 4; i++) {
            if (i < 2) {
               startSpots[i] = new Segment(
                     new Segment(this.segments[1].start, this.segments[2].start).pointAt(75),
                     new Segment(this.segments[1].end, this.segments[2].end).pointAt(75)
                  )
                  .pointAt(20 * ((i << 1) + 1));
            } else {
               startSpots[i] = new Segment(
                     new Segment(this.segments[1].start, this.segments[2].start).pointAt(50),
                     new Segment(this.segments[1].end, this.segments[2].end).pointAt(50)
                  )
                  .pointAt(20 * ((i - 2 << 1) + 2));
            }
         }

         for (int i = 0; i < this.carCount; i++) {
            this.cars[i] = new Racer(i);
         }

         int gridSlot = 0;

         // Non-player cars take spots 0, 1 and 2 in index order, skipping the player's index, so
         // the player always starts from spot 3.
         for (int i = 0; i < this.carCount; i++) {
            if (i != Game.selectedCharacter) {
               // Each car faces from its current segment's midpoint toward the next segment's
               // midpoint.
               this.cars[i]
                  .place(
                     startSpots[gridSlot],
                     120,
                     120,
                     250,
                     MathUtil.headingOf(
                        Game.raceState.segments[this.cars[i].nextIndex(this.cars[i].trackIndex)].middle
                           .minus(Game.raceState.segments[this.cars[i].trackIndex].middle)
                     )
                  );
               this.cars[i].attach();
               gridSlot++;
            }
         }

         this.cars[Game.selectedCharacter]
            .place(
               startSpots[this.carCount - 1],
               120,
               120,
               250,
               MathUtil.headingOf(
                  this.segments[this.cars[Game.selectedCharacter].nextIndex(this.cars[Game.selectedCharacter].trackIndex)].middle
                     .minus(Game.raceState.segments[this.cars[Game.selectedCharacter].trackIndex].middle)
               )
            );
         this.cars[Game.selectedCharacter].attach();
         // Rank buffers must exist before computeRanks runs, since it writes into them by index.
         this.ranks = new int[this.carCount];
         this.sortKeys = new long[this.carCount];
         this.sortIndex = new int[this.carCount];
         this.finishOrder = new int[this.carCount];
         this.computeRanks();
         this.camera = new SceneRenderer(this.pointCount);
         // Focal length is half the shorter screen side, e.g. 120 on a 240x320 screen.
         SceneRenderer.setFocalLength(MathUtil.min(GameCanvas.width, GameCanvas.height) / 2);
         this.cameraDist = 850;
         this.camera.setHeading(this.cars[Game.selectedCharacter].savedHeading);
         // The eye sits cameraDist behind the car along heading + 180 and 0.75 * cameraDist above
         // it (637 for 850); the >> 16 drops the 16 fractional bits of the sin and cos product.
         this.cameraPos
            .set(
               this.cars[Game.selectedCharacter].position.x - (this.cameraDist * MathUtil.sin(this.camera.heading + 180) >> 16),
               this.cars[Game.selectedCharacter].position.y + this.cameraDist * 750 / 1000,
               this.cars[Game.selectedCharacter].position.z - (this.cameraDist * MathUtil.cos(this.camera.heading + 180) >> 16)
            );
         this.camera.setEye(this.cameraPos);
         this.raceStarted = false;
         this.tickCount = 0;
         // Coin mode (gameMode 2) starts the clock from the track's countdown budget; the other
         // modes count up from 0.
         this.progress = Game.gameMode == 2 ? initialProgress[Game.selectedTrack] : 0;
         // The first post-finish camera sweep starts by pulling in.
         this.cameraStep = -10;
         this.raceOver = false;
         this.overtaking = false;
         this.overtakeTarget = 0;
         this.lapState = 0;
         Game.phase = 1;
         ++GameCanvas.screenTicks;
         GameCanvas.instance.repaint();
         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * One game tick. While a dialog is open only dialog input runs. Otherwise it advances clocks
    * and phases, runs physics and ranking, moves the camera, settles the race once the player
    * finishes, and queues the scene for drawing. Early returns in phase 5 skip physics and
    * rendering.
    */
   public final void update() {
      if (Game.dialogOpen) {
         // A true result from dialog input also advances coinMode.
         if (TextDialog.handleInput()) {
            Game.coinMode++;
         }

      } else {
         if (this.raceStarted) {
            if (Game.phase != 5) {
               if (Game.gameMode == 2) {
                  // The coin-mode countdown stops at -1; the phase 4 block below reads any
                  // negative value as time running out.
                  if (--this.progress < 0) {
                     this.progress = -1;
                  }
               } else {
                  this.progress++;
               }
            }

            if (this.lapFlashTimer > 0) {
               this.lapFlashTimer--;
            }

            if (this.lapFlashTimer <= 0) {
               this.lapFlashTimer = 0;
            }

            // Phase 5 is the finish sequence: tickCount runs from 0 to 100, then raceOver switches
            // paint to the ranking table.
            if (Game.phase == 5) {
               if (this.raceOver) {
                  if (Game.dialogOpen) {
                     TextDialog.handleInput();
                     return;
                  }

                  // screenTicks is reset to 0 when raceOver begins and counts ticks from there;
                  // with four cars the dialog condition matches only on tick 4 * 4 + 28 = 44.
                  ++GameCanvas.screenTicks;
                  if (Game.defaultCharacter == Game.selectedTrack + 1
                     && Game.gameMode == 0
                     && GameCanvas.screenTicks == (this.carCount << 2) + 28
                     && !Game.spareFlagZ) {
                     // Three failure messages: a fixed one when defaultCharacter is 16, a
                     // first-place wording when the track requires rank 1, and otherwise the
                     // requiredRanks value inserted.
                     if (Game.defaultCharacter == 16) {
                        TextDialog.showOptions("比赛失败\n未能取得第一名", GameCanvas.width - 8, (byte)5);
                        Game.dialogOpen = true;
                        return;
                     }

                     if (requiredRanks[Game.selectedTrack] == 1) {
                        TextDialog.showOptions("比赛失败\n取得第1名才可解锁下一关，请继续努力", GameCanvas.width - 8, (byte)5);
                        Game.dialogOpen = true;
                        return;
                     }

                     TextDialog.showOptions(
                        "比赛失败\n取得前" + requiredRanks[Game.selectedTrack] + "名才可解锁下一关，请继续努力", GameCanvas.width - 8, (byte)5
                     );
                     Game.dialogOpen = true;
                  }

                  // While the ranking table shows, physics, ranking, camera and scene building are
                  // all skipped.
                  return;
               }

               this.tickCount++;
               // This key press jumps the counter to 100, so the next tick switches to the ranking
               // table.
               if (GameCanvas.isKeyPressed(16416)) {
                  this.tickCount = 100;
                  return;
               }

               if (this.tickCount >= 100) {
                  this.raceOver = true;
                  GameCanvas.screenTicks = 0;
                  return;
               }
            }
         } else {
            // Before the start, key 1 skips the opening phases: the camera snaps behind the player
            // and the countdown begins.
            if (Game.phase != 4 && GameCanvas.isKeyPressed(1)) {
               this.cameraDist = 850;
               this.camera.setHeading(this.cars[Game.selectedCharacter].savedHeading);
               this.cameraPos
                  .set(
                     this.cars[Game.selectedCharacter].position.x - (this.cameraDist * MathUtil.sin(this.camera.heading + 180) >> 16),
                     this.cars[Game.selectedCharacter].position.y + this.cameraDist * 750 / 1000,
                     this.cars[Game.selectedCharacter].position.z - (this.cameraDist * MathUtil.cos(this.camera.heading + 180) >> 16)
                  );
               this.camera.setEye(this.cameraPos);
               Game.phase = 4;
               return;
            }

            switch (Game.phase) {
               case 1:
                  Game.phase = 2;
                  break;
               case 2:
                  // loadTrack sets cameraDist to exactly 850, and before the finish it changes
                  // only by being reset to 850, so this test passes on the first tick in phase 2.
                  if (Math.abs(this.cameraDist - 850) < 20) {
                     this.tickCount = 0;
                     this.progress = Game.gameMode == 2 ? initialProgress[Game.selectedTrack] : 0;
                     this.cameraDist = 850;
                     Game.phase = 4;
                  }
                  break;
               // Countdown: after 49 ticks the race starts. tickCount is zeroed for reuse, and
               // Game.phase stays 4 for the whole race.
               case 4:
                  this.tickCount++;
                  // The coin-mode help dialog fires once at tick 5 and bumps coinMode so it is not
                  // shown again; the dialog branch then holds the tick count at 5 until it closes.
                  if (Game.coinMode == 1 && Game.gameMode == 2 && this.tickCount == 5) {
                     Game.coinMode++;
                     TextDialog.showOptions("在【金币模式】中，右上角的时间为单圈倒计时，如果没有在规定的时间内跑完赛道，将直接判定为失败", GameCanvas.width - 8, (byte)0);
                     Game.dialogOpen = true;
                     return;
                  }

                  if (this.tickCount >= 49) {
                     this.raceStarted = true;
                     this.tickCount = 0;
                  }
            }
         }

         // Faces with a negative fade count up by one per tick until they reach 0; renderScene
         // draws only faces whose fade is exactly 0.
         for (int i = 0; i < this.pointCount; i++) {
            Actor[] faces;
            if ((faces = this.segments[i].faces) != null) {
               for (int f = 0; f < faces.length; f++) {
                  if (faces[f].fade < 0) {
                     faces[f].fade++;
                  }
               }
            }
         }

         // Physics runs for every car on every tick, including the opening phases and after a car
         // has finished.
         for (int i = 0; i < this.carCount; i++) {
            this.cars[i].updatePhysics();
         }

         // Live ranking stops in phase 5 so the places fixed by assignRanks at the finish are not
         // overwritten.
         if (Game.phase != 5) {
            this.computeRanks();
         }

         this.updateCamera(this.cars[Game.selectedCharacter]);
         if (Game.phase == 4) {
            // Running out of coin-mode time marks every car finished, so the player's car counts
            // as finished and the settlement below runs in this same tick.
            if (this.progress < 0 && Game.gameMode == 2) {
               for (int i = 0; i < this.cars.length; i++) {
                  if (!this.cars[i].finished) {
                     this.cars[i].finished = true;
                  }
               }

               Game.timeRanOut = true;
            }

            // Settles the race once: the phase switches to 5 below, so this block does not run
            // again.
            if (this.cars[Game.selectedCharacter].finished) {
               // estimate finishing times for cars still on the track
               for (int i = 0; i < this.carCount; i++) {
                  if (!this.cars[i].finished) {
                     // Unfinished cars get an estimated time: segments left, plus one, plus a
                     // random term, all doubled, then scaled by place + 1. With 20 segments,
                     // checkpoint 2, trackIndex 10, random r and place 2: 60 - 50 + 1 + r = 11 +
                     // r, doubled to 22 + 2r, times 3 gives 66 + 6r ticks added to progress.
                     this.cars[i].finishTick = this.progress
                        + (this.segments.length * 3 - (this.segments.length * this.cars[i].checkpoint + this.cars[i].trackIndex) + 1 + GameCanvas.random(2)
                           << 1)
                           * (this.cars[i].place + 1);
                  }
               }

               // A car whose finishTick equals any earlier car's gets up to random(15) added; ties
               // that remain are split by assignRanks.
               for (int i = 0; i < this.carCount; i++) {
                  for (int other = 0; other < i; other++) {
                     if (this.cars[i].finishTick == this.cars[other].finishTick) {
                        this.cars[i].finishTick = this.cars[i].finishTick + GameCanvas.random(15);
                     }
                  }
               }

               this.assignRanks();

               // Outside gameMode 2, finishOrder[place] gets the team of the car at that place. In
               // gameMode 2 only slot 0 is written, ending with the last car's team; the other
               // slots keep their earlier values.
               for (int place = 0; place < this.carCount; place++) {
                  for (int i = 0; i < this.carCount; i++) {
                     if (Game.gameMode == 2) {
                        if (place == 0) {
                           this.finishOrder[place] = this.cars[i].team;
                        }
                     } else if (this.cars[i].place == place) {
                        this.finishOrder[place] = this.cars[i].team;
                     }
                  }
               }

               // Progress counters, unlock bits, score and stars are granted only when the race
               // ended without running out of time.
               if (!Game.timeRanOut) {
                  // racesFinished is capped at 5 and racesWon at 100.
                  if (++Game.racesFinished >= 5) {
                     Game.racesFinished = 5;
                  }

                  Game.charactersRaced |= 1 << Game.selectedCharacter;
                  // A win is first place in modes 0 and 1, or any finish in coin mode.
                  if (Game.raceState.cars[Game.selectedCharacter].place == 0 && Game.gameMode != 2 || Game.gameMode == 2) {
                     if (++Game.racesWon >= 100) {
                        Game.racesWon = 100;
                     }

                     if (Game.gameMode == 1) {
                        Game.tracksWon |= 1 << Game.selectedTrack;
                     }

                     if (Game.gameMode == 2) {
                        Game.coinTracksWon |= 1 << Game.selectedTrack;
                     }

                     Game.charactersWon |= 1 << Game.selectedCharacter;
                  }

                  // scoreDigits[1] gets the placing bonus (1000, 500 or 200 for first to third),
                  // [2] the star bonus, and [3] 1000 per pending title; their sum, plus ten times
                  // [0], is added to the coins.
                  Game.scoreDigits[0] = 0;
                  switch (this.cars[Game.selectedCharacter].place) {
                     case 0:
                        Game.scoreDigits[1] += 1000;
                        break;
                     case 1:
                        Game.scoreDigits[1] += 500;
                        break;
                     case 2:
                        Game.scoreDigits[1] += 200;
                        break;
                     default:
                        Game.scoreDigits[1] = Game.scoreDigits[1];
                  }

                  if (Game.gameMode == 0) {
                     // The bonus shows when any tier holds: track at most 3 and place at most 3;
                     // track above 3 with spareByteH at most 7 and place at most 2; track above 7
                     // with spareByteH at most 12 and place at most 1; or track above 12 and place
                     // 0. Track 5, third place, spareByteH 6 fails the second term, so the bonus
                     // shows.
                     if ((Game.selectedTrack > 3 || this.cars[Game.selectedCharacter].place > 3)
                        && (Game.selectedTrack <= 3 || Game.spareByteH > 7 || this.cars[Game.selectedCharacter].place > 2)
                        && (Game.selectedTrack <= 7 || Game.spareByteH > 12 || this.cars[Game.selectedCharacter].place > 1)
                        && (Game.selectedTrack <= 12 || this.cars[Game.selectedCharacter].place != 0)) {
                        Game.showingBonus = false;
                     } else {
                        Game.showingBonus = true;
                     }
                  } else if (Game.gameMode == 2 && this.cars[Game.selectedCharacter].place != 0) {
                     Game.showingBonus = false;
                  } else {
                     Game.showingBonus = true;
                  }

                  Game.spareFlagZ = false;
                  // The record check runs before the stars, using the finishTick that the
                  // settlement loop left unchanged for the player.
                  this.updateRecord();
                  if (Game.gameMode == 2) {
                     // Stars are rated for any coin-mode finish, but only for first place in the
                     // other modes.
                     Game.raceStars = this.computeStars();
                  } else if (this.cars[Game.selectedCharacter].place == 0) {
                     Game.raceStars = this.computeStars();
                  } else {
                     Game.raceStars = 0;
                  }

                  if (Game.gameMode == 2) {
                     // Best stars per track are kept only when improved: row 2 for coin mode, rows
                     // 1 and 0 together otherwise.
                     if (Game.gridData[2][Game.selectedTrack] < Game.raceStars) {
                        Game.gridData[2][Game.selectedTrack] = Game.raceStars;
                     }
                  } else if (Game.gridData[1][Game.selectedTrack] < Game.raceStars) {
                     Game.gridData[1][Game.selectedTrack] = Game.raceStars;
                     Game.gridData[0][Game.selectedTrack] = Game.raceStars;
                  }

                  if (Game.raceStars != 0) {
                     switch (Game.raceStars) {
                        case 1:
                           Game.scoreDigits[2] += 500;
                           break;
                        case 2:
                           Game.scoreDigits[2] += 1000;
                           break;
                        case 3:
                           Game.scoreDigits[2] += 2000;
                     }
                  }

                  Game.pendingCharUnlock = 0;
                  Game.scoreDigits[3] += 1000 * Game.pendingTitleCount;
                  Game.coins += Game.scoreDigits[0] * 10 + Game.scoreDigits[1] + Game.scoreDigits[2] + Game.scoreDigits[3];
               }

               // tickCount starts at -1 so the first phase 5 tick brings it to 0.
               this.tickCount = -1;
               Game.phase = 5;
            }
         }

         this.renderScene();
      }
   }

   /**
    * Turns finishTick into places 0..n-1, lowest time first. A selection sort orders a copy of the
    * ticks, and each car takes the index of the first sorted entry equal to its tick, so tied cars
    * share the lowest index until the last loop separates them.
    */
   private void assignRanks() {
      int[] sorted = new int[this.cars.length];

      for (int i = 0; i < this.cars.length; i++) {
         sorted[i] = this.cars[i].finishTick;
      }

      for (int i = 0; i < this.cars.length; i++) {
         int minValue = sorted[i];
         int minIndex = i;

         for (int k = i + 1; k < this.cars.length; k++) {
            if (sorted[k] < minValue) {
               minValue = sorted[k];
               minIndex = k;
            }
         }

         sorted[minIndex] = sorted[i];
         sorted[i] = minValue;
      }

      for (int i = 0; i < this.cars.length; i++) {
         for (int k = 0; k < this.cars.length; k++) {
            if (this.cars[i].finishTick == sorted[k]) {
               this.cars[i].place = k;
               break;
            }
         }
      }

      // separate equal places, restarting the scan after each change
      for (int i = 0; i < this.cars.length; i++) {
         int other = 0;
         while (other < this.cars.length) {
            if (i != other && this.cars[i].place == this.cars[other].place) {
               if (this.cars[i].place > this.cars[other].place) {
                  this.cars[i].place++;
               } else {
                  this.cars[other].place++;
               }

               other = 0;
               continue;
            }

            other++;
         }
      }
   }

   /**
    * Live places for unfinished cars only. Each is keyed by checkpoint * pointCount + trackIndex,
    * with segment 0 counted as pointCount; ties go to the car nearer the next segment. A
    * descending exchange sort orders the keys, and finished cars keep the top places: with one car
    * finished, the other three get places 1 to 3.
    */
   private void computeRanks() {
      int count = 0;

      for (int i = 0; i < this.cars.length; i++) {
         if (!this.cars[i].finished) {
            int trackIndex = this.cars[i].trackIndex;
            // A car on segment 0 is scored as being at the end of its current checkpoint, above
            // cars on segment pointCount - 1 with the same checkpoint.
            if (trackIndex == 0) {
               trackIndex = this.pointCount;
            }

            this.ranks[count] = this.cars[i].checkpoint * this.pointCount + trackIndex;
            // Tiebreak: distance to the next segment's start-to-end line, where smaller means
            // further ahead.
            this.sortKeys[count] = MathUtil.segmentDistance(
               this.cars[i].position,
               this.segments[(trackIndex + 1) % this.pointCount].start,
               this.segments[(trackIndex + 1) % this.pointCount].end
            );
            this.sortIndex[count] = i;
            count++;
         }
      }

      int[] order = new int[count];

      for (int i = 0; i < order.length; i++) {
         order[i] = i;
      }

      for (int i = 0; i < count - 1; i++) {
         for (int k = i + 1; k < count; k++) {
            // The pair is swapped when k is further along, or level but closer to the next
            // segment, so index 0 ends up holding the leader.
            if (this.ranks[k] > this.ranks[i] || this.ranks[k] == this.ranks[i] && this.sortKeys[k] < this.sortKeys[i]) {
               int rank = this.ranks[k];
               this.ranks[k] = this.ranks[i];
               this.ranks[i] = rank;
               long key = this.sortKeys[k];
               this.sortKeys[k] = this.sortKeys[i];
               this.sortKeys[i] = key;
               int index = order[k];
               order[k] = order[i];
               order[i] = index;
            }
         }
      }

      for (int i = 0; i < count; i++) {
         // order[i] is the buffer slot of the car sorted to position i, so this writes each slot's
         // position back over the sorted keys. Slots A, B, C with keys 45, 45, 30 and distances
         // 300, 100, 50 sort to B, A, C, giving A 1, B 0, C 2.
         this.ranks[order[i]] = i;
      }

      for (int i = 0; i < count; i++) {
         this.cars[this.sortIndex[i]].place = this.cars.length - count + this.ranks[i];
      }
   }

   /**
    * Places the camera for the player's car. After the finish it sweeps in and out at a fixed
    * heading. While racing, and in the countdown from phase 4 on, it eases toward a spot
    * cameraDist behind the car's heading and turns to face it. Phases 1 and 2 leave the eye where
    * it is.
    */
   private void updateCamera(Racer racer) {
      if (this.raceStarted) {
         if (racer.finished) {
            this.cameraDist += this.cameraStep;
            // From 850 stepping -10 it turns at 790, climbs until it passes 2400 at 2410, then
            // turns back down.
            if (this.cameraDist > 2400) {
               this.cameraStep = -10;
            } else if (this.cameraDist < 800) {
               this.cameraStep = 10;
            }

            this.cameraPos
               .set(
                  racer.position.x - (this.cameraDist * MathUtil.sin(this.camera.heading + 180) >> 16),
                  racer.position.y + this.cameraDist * 750 / 1000,
                  racer.position.z - (this.cameraDist * MathUtil.cos(this.camera.heading + 180) >> 16)
               );
         } else {
            // Close-racing watch, active from progress 100: a rival within 10000 units, faster,
            // placed behind the player, less than 4 segments behind and on the same checkpoint.
            if (this.progress >= 100) {
               if (!this.overtaking) {
                  for (int i = 0; i < this.carCount; i++) {
                     if (i != Game.selectedCharacter) {
                        if (this.cars[i].position.distance(racer.position) < 10000L
                           && this.cars[i].speed > racer.speed
                           && this.cars[i].place > racer.place
                           && racer.trackIndex - this.cars[i].trackIndex < 4
                           && racer.checkpoint == this.cars[i].checkpoint) {
                           this.overtaking = true;
                           this.overtakeTarget = i;
                           break;
                        }

                        this.overtaking = false;
                     }
                  }
               } else if (this.cars[this.overtakeTarget].position.distance(racer.position) >= 15000L
                  || this.cars[this.overtakeTarget].place < racer.place) {
                  this.overtaking = false;
               }
            }

            this.offsetA.set(this.camera.eye.x, 0L, this.camera.eye.z);
            this.offsetB.set(racer.position.x, 0L, racer.position.z);
            this.offsetC
               .set(
                  racer.position.x - (this.cameraDist * MathUtil.sin(racer.savedHeading + 180) >> 16),
                  0L,
                  racer.position.z - (this.cameraDist * MathUtil.cos(racer.savedHeading + 180) >> 16)
               );
            long distance;
            // Within 50 units of the ideal spot the eye snaps there at cameraDist. Otherwise it
            // moves a tenth of the way, using scale weights 9 and 1 out of 10: 500 units off
            // becomes about 450.
            if (this.offsetC.minus(this.offsetA).length() <= 50L) {
               this.cameraPos.copyFrom(this.offsetC);
               distance = this.cameraDist;
            } else {
               this.cameraPos.copyFrom(this.offsetA.scale(9, 10).add(this.offsetC.scale(1, 10)));
               distance = this.offsetB.minus(this.offsetC).length();
            }

            // The camera turns toward the car first; the eye is then rebuilt behind the car along
            // the new heading at the chosen distance, 0.75 of it up.
            this.camera.turnTowards(this.offsetB.minus(this.cameraPos));
            this.cameraPos
               .set(
                  racer.position.x - (distance * MathUtil.sin(this.camera.heading + 180) >> 16),
                  (racer.crashTimer >= 0 ? 0L : racer.position.y) + distance * 750L / 1000L,
                  racer.position.z - (distance * MathUtil.cos(this.camera.heading + 180) >> 16)
               );
         }

         this.camera.setEye(this.cameraPos);
      } else {
         switch (Game.phase) {
            case 1:
            case 2:
               break;
            default:
               this.offsetA.set(this.camera.eye.x, 0L, this.camera.eye.z);
               this.offsetB.set(racer.position.x, 0L, racer.position.z);
               this.offsetC
                  .set(
                     racer.position.x - (this.cameraDist * MathUtil.sin(racer.savedHeading + 180) >> 16),
                     0L,
                     racer.position.z - (this.cameraDist * MathUtil.cos(racer.savedHeading + 180) >> 16)
                  );
               long distance;
               if (this.offsetC.minus(this.offsetA).length() <= 50L) {
                  this.cameraPos.copyFrom(this.offsetC);
                  distance = this.cameraDist;
               } else {
                  this.cameraPos.copyFrom(this.offsetA.scale(9, 10).add(this.offsetC.scale(1, 10)));
                  distance = this.offsetB.minus(this.offsetC).length();
               }

               this.camera.turnTowards(this.offsetB.minus(this.cameraPos));
               this.cameraPos
                  .set(
                     racer.position.x - (distance * MathUtil.sin(this.camera.heading + 180) >> 16),
                     racer.position.y + distance * 750L / 1000L,
                     racer.position.z - (distance * MathUtil.cos(this.camera.heading + 180) >> 16)
                  );
         }

         this.camera.setEye(this.cameraPos);
      }
   }

   /**
    * Draws one frame: a background chosen by spareByteE, the 3D scene, the minimap with car dots,
    * the place, speed and clock, then countdown, finish and lap banners, the ranking table, and
    * any dialog on top.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
      switch (Game.spareByteE) {
         case 0:
            g.setColor(9762047);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(13631487);
            g.fillRect(0, 0, GameCanvas.width, 0);
            g.setColor(16777215);
            g.fillRect(0, 0, GameCanvas.width, 0);
            break;
         case 1:
            g.setColor(6010691);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(6999375);
            g.fillRect(0, 0, GameCanvas.width, 0);
            g.setColor(9493579);
            g.fillRect(0, 0, GameCanvas.width, 0);
            break;
         case 2:
            g.setColor(9527080);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(12486730);
            g.fillRect(0, 0, GameCanvas.width, 0);
            g.setColor(15447674);
            g.fillRect(0, 0, GameCanvas.width, 0);
            break;
         case 3:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
      }

      this.camera.render(g);
      // Anchor 24 is TOP | RIGHT, so the 50-pixel minimap's left edge is at width - 50, which the
      // dot positions below add back in.
      g.drawImage(minimap, GameCanvas.width, 22, 24);
      g.setColor(13618637);
      // An 8-pixel dot marks segment 0's midpoint on the minimap.
      g.fillArc(this.mapX[0] - 4 + GameCanvas.width - 50, this.mapY[0] - 4 + 22, 8, 8, 0, 360);

      // Rivals are 6-pixel dots at their current segment's midpoint; the player's dot is drawn
      // last so it stays on top.
      for (int i = 0; i < this.carCount; i++) {
         if (Game.selectedCharacter != i) {
            g.setColor(27647);
            g.fillArc(
               GameCanvas.width - 50 + this.mapX[this.cars[i].trackIndex] - 3, this.mapY[this.cars[i].trackIndex] - 3 + 22, 6, 6, 0, 360
            );
         }
      }

      g.setColor(16711714);
      g.fillArc(
         GameCanvas.width - 50 + this.mapX[this.cars[Game.selectedCharacter].trackIndex] - 3, this.mapY[this.cars[Game.selectedCharacter].trackIndex] - 3 + 22, 6, 6, 0, 360
      );
      g.setFont(GameCanvas.font);
      if (Game.gameMode == 2) {
         g.drawImage(Game.uiSprites.getFrame(19), 6, 2 + GameCanvas.lineHeight / 2, 6);
         g.setColor(16775936);
         g.drawString(0 + "", 18, 2, 20);
      } else {
         g.setColor(16775936);
         // Shows place out of total, e.g. "2/4" for place 1.
         g.drawString(this.cars[Game.selectedCharacter].place + 1 + "/" + this.carCount, 6, 2, 20);
      }

      TextDialog.drawOutlinedString(g, "速度：", 2, GameCanvas.height - 1, 36, 16775936, 352157);
      Game.drawNumber(g, this.cars[Game.selectedCharacter].speed / 1080, 2 + GameCanvas.font.stringWidth("速度："), GameCanvas.height - 1);
      // splitTime returns six digits, shown as three two-digit groups separated by colons.
      int[] digits = Game.splitTime(this.progress * 50);
      String timeText = "" + digits[0] + digits[1] + ":" + digits[2] + digits[3] + ":" + digits[4] + digits[5];
      int timeWidth = TextDialog.measureWidth(timeText);
      g.drawImage(Game.uiSprites.getFrame(11), GameCanvas.width - timeWidth - 4, 2, 24);
      g.setFont(GameCanvas.font);
      g.setColor(16775936);
      g.drawString(timeText, GameCanvas.width - 2, 2, 24);
      if (Game.phase == 4 && Game.phase != 5) {
         // Countdown frames: ticks 1 to 12 show "3", 14 to 25 "2", 27 to 38 "1", and 40 to 49 the
         // start text; ticks 13, 26 and 39 are blank.
         if (this.tickCount >= 1 && this.tickCount < 13) {
            TextDialog.drawOutlinedString(g, "3", GameCanvas.centerX, GameCanvas.centerY, 17, 15923964, 14298789);
         }

         if (this.tickCount >= 14 && this.tickCount < 26) {
            TextDialog.drawOutlinedString(g, "2", GameCanvas.centerX, GameCanvas.centerY, 17, 15923964, 14298789);
         }

         if (this.tickCount >= 27 && this.tickCount < 39) {
            TextDialog.drawOutlinedString(g, "1", GameCanvas.centerX, GameCanvas.centerY, 17, 15923964, 14298789);
         }

         if (this.tickCount >= 40 && this.tickCount <= 49) {
            TextDialog.drawOutlinedString(g, "开始！", GameCanvas.centerX, GameCanvas.centerY, 17, 15923964, 14298789);
         }
      }

      if (Game.phase == 5) {
         if (this.tickCount >= 1 && this.tickCount <= 13) {
            // Over ticks 1 to 13 the finish banner slides from x 0 toward centre in steps of
            // centerX / 12; tick 7 puts it at 6 * (centerX / 12).
            TextDialog.drawOutlinedString(g, "比赛结束", GameCanvas.centerX / 12 * (this.tickCount - 1), GameCanvas.centerY, 17, 16247552, 6623537);
         }

         if (this.tickCount > 13 && !this.raceOver) {
            TextDialog.drawOutlinedString(g, "比赛结束", GameCanvas.centerX, GameCanvas.centerY, 17, 16247552, 6623537);
            // The continue prompt is hidden on every third tick, which makes it blink.
            if (GameCanvas.tick % 3 != 0) {
               TextDialog.drawOutlinedString(g, "按5键继续", GameCanvas.centerX, GameCanvas.height - 17 - (GameCanvas.lineHeight << 1), 17, 16774515, 927663);
            }
         }
      }

      if (this.lapFlashTimer > 0) {
         if (this.lapFlashTimer >= 1 && this.lapFlashTimer <= 6) {
            // lapFlashTimer counts down, so this range runs last: x = centerX * t / 5 runs from
            // 1.2 * centerX at t = 6 to 0.2 * centerX at t = 1, right-anchored.
            TextDialog.drawOutlinedString(
               g,
               this.cars[Game.selectedCharacter].checkpoint == 1 ? "第二圈" : "最后一圈",
               GameCanvas.centerX - (GameCanvas.centerX - GameCanvas.centerX * this.lapFlashTimer / 5),
               GameCanvas.centerY,
               24,
               16247552,
               6623537
            );
         }

         // Runs first: t = 21 gives x 0 and t = 16 gives x centerX, so the right-anchored banner
         // slides in to the centre.
         if (this.lapFlashTimer >= 16 && this.lapFlashTimer <= 21) {
            TextDialog.drawOutlinedString(
               g,
               this.cars[Game.selectedCharacter].checkpoint == 1 ? "第二圈" : "最后一圈",
               GameCanvas.centerX - (GameCanvas.centerX - GameCanvas.centerX * (21 - this.lapFlashTimer) / 5),
               GameCanvas.centerY,
               24,
               16247552,
               6623537
            );
         }

         if (this.lapFlashTimer > 6 && this.lapFlashTimer < 16) {
            TextDialog.drawOutlinedString(
               g, this.cars[Game.selectedCharacter].checkpoint == 1 ? "第二圈" : "最后一圈", GameCanvas.centerX, GameCanvas.centerY, 17, 16247552, 6623537
            );
         }
      }

      if (this.raceOver) {
         this.drawRanking(g);
      } else {
         if (this.raceStarted && this.cars[Game.selectedCharacter].finished) {
         }
      }

      if (Game.dialogOpen) {
         TextDialog.paintBox(g, GameCanvas.centerY);
      }
   }

   private void drawRanking(Graphics g) {
      // Full-screen table, one row per car, each lineHeight + 6 high and centred: a 320-pixel
      // screen with lineHeight 16 and four cars gives top = (320 - 88 - 17) / 2 + 4 = 111.
      TriangleDrawer.clearScreen(g, 5157106);
      int top = (GameCanvas.height - (GameCanvas.lineHeight + 6) * this.carCount - 17) / 2 + 4;

      for (int place = 0; place < this.carCount; place++) {
         int rowY = top + (GameCanvas.lineHeight + 6) * place;
         int team = this.cars[this.finishOrder[place]].team;
         int rank = Game.gameMode == 2 ? 0 : this.cars[this.finishOrder[place]].place;
         boolean selected = this.finishOrder[place] == Game.selectedCharacter;
         if (selected) {
            g.setColor(16775025);
         } else {
            g.setColor(12311539);
         }

         g.fillRect(0, rowY, GameCanvas.width, GameCanvas.lineHeight + 4);
         if (Game.gameMode == 2) {
            String text = rank + 1 + " . " + TextDialog.characterNames[team];
            int textY = rowY + 2;
            // The player's name alternates colour every two ticks, as tick % 4 / 2 is 0 for ticks
            // 0 and 1 of every four.
            int color = GameCanvas.tick % 4 / 2 == 0 && selected ? 16571394 : 16751152;
            if (GameCanvas.tick % 4 / 2 == 0) {
            }

            TextDialog.drawOutlinedString(g, text, 2, textY, 20, color, 10888192);
            g.drawImage(Game.uiSprites.getFrame(19), GameCanvas.width - 2, rowY + 2 + GameCanvas.lineHeight / 2, 10);
            TextDialog.drawOutlinedString(g, 0 + "", GameCanvas.width - 6 - 10, rowY + 2, 24, 16776448, selected ? 10888192 : 0);
         } else {
            String text = rank + 1 + " . " + TextDialog.characterNames[team];
            int textY = rowY + 2;
            int color = GameCanvas.tick % 4 / 2 == 0 && selected ? 16571394 : 16751152;
            if (GameCanvas.tick % 4 / 2 == 0) {
            }

            TextDialog.drawOutlinedString(g, text, 2, textY, 20, color, 10888192);
            // Outside coin mode each row shows the car's finishTick * 50 split into the same
            // six-digit clock as the HUD.
            int[] digits = Game.splitTime(this.cars[team].finishTick * 50);
            String timeText = digits[0] + "" + digits[1] + ":" + digits[2] + digits[3] + ":" + digits[4] + digits[5];
            TextDialog.drawOutlinedString(g, timeText, GameCanvas.width - 2, rowY + 2, 24, 16776448, selected ? 10888192 : 0);
         }
      }

      Game.drawSoftKeys(g, -1, 1);
   }

   private void updateRecord() {
      if (Game.gameMode == 2) {
         if (0 > Game.lapTimes[2][Game.selectedTrack]) {
            Game.lapTimes[2][Game.selectedTrack] = 0;
         }
      } else {
         int slot = 0;

         // The finish is compared with, and a new best time written to, the slot whose trackIds
         // entry matches the track. If none matches, slot 0 is used.
         for (int i = 0; i < Game.trackIds.length; i++) {
            if (Game.trackIds[i] == Game.selectedTrack) {
               slot = i;
               break;
            }
         }

         // Lower finishTick is better; the record changes only on a strictly lower time, so the
         // stored value must start above any real finish.
         if (this.cars[Game.selectedCharacter].finishTick < Game.lapTimes[0][slot]) {
            Game.lapTimes[0][slot] = this.cars[Game.selectedCharacter].finishTick;
         }
      }
   }

   /**
    * Maps the finish to 0 to 3 stars. Outside coin mode, finishTick at or below column 4 gives 3,
    * at or below column 2 gives 2, at or below column 0 gives 1. On track 0: 2000 gives 3, 2100
    * gives 2, 2500 gives 1 and 3000 gives 0.
    */
   private byte computeStars() {
      if (Game.gameMode == 2) {
         if (0 < rankThresholds[Game.selectedTrack][1]) {
            return 0;
         }

         if (0 >= rankThresholds[Game.selectedTrack][1] && 0 < rankThresholds[Game.selectedTrack][3]) {
            return 1;
         }

         if (0 >= rankThresholds[Game.selectedTrack][3] && 0 < rankThresholds[Game.selectedTrack][5]) {
            return 2;
         }

         if (0 >= rankThresholds[Game.selectedTrack][5]) {
            return 3;
         }
      } else {
         if (this.cars[Game.selectedCharacter].finishTick > rankThresholds[Game.selectedTrack][0]) {
            return 0;
         }

         if (this.cars[Game.selectedCharacter].finishTick <= rankThresholds[Game.selectedTrack][0]
            && this.cars[Game.selectedCharacter].finishTick > rankThresholds[Game.selectedTrack][2]) {
            return 1;
         }

         if (this.cars[Game.selectedCharacter].finishTick <= rankThresholds[Game.selectedTrack][2]
            && this.cars[Game.selectedCharacter].finishTick > rankThresholds[Game.selectedTrack][4]) {
            return 2;
         }

         if (this.cars[Game.selectedCharacter].finishTick <= rankThresholds[Game.selectedTrack][4]) {
            return 3;
         }
      }

      return 0;
   }

   /**
    * Rebuilds the draw list each tick: the renderer is cleared, every car is added, then the faces
    * of nearby segments, and the result is sorted. sortFaces must come last so it sees every face
    * added this tick.
    */
   private void renderScene() {
      this.camera.reset();

      for (int i = 0; i < this.cars.length; i++) {
         this.camera.clipFaces(this.cars[i]);
      }

      // only segments around the player's position are drawn
      for (int offset = -9; offset < 9; offset++) {
         Actor[] faces;
         // Offsets -9 to 8 with the extra -1 cover segments trackIndex - 10 to trackIndex + 7, 18
         // in all. Adding pointCount keeps the index non-negative only when pointCount is at least
         // 10, and tracks with fewer than 18 segments add some faces twice.
         if ((faces = this.segments[(this.cars[Game.selectedCharacter].trackIndex + this.pointCount - 1 + offset) % this.pointCount].faces) != null) {
            for (int i = 0; i < faces.length; i++) {
               if (faces[i].fade == 0) {
                  this.camera.clipFaces(faces[i]);
               }
            }
         }
      }

      this.camera.sortFaces();
   }

   /**
    * Breaks the references from segments to actors, and drops the camera, cars, buffers and the
    * shared minimap. update and paint cannot run afterwards until loadTrack rebuilds everything.
    */
   public final void release() {
      for (int i = 0; i < this.segments.length; i++) {
         Segment segment;
         (segment = this.segments[i]).start = null;
         segment.end = null;
         if (segment.faces != null) {
            for (int f = 0; f < segment.faces.length; f++) {
               segment.faces[f].release();
               segment.faces[f] = null;
            }

            segment.faces = null;
         }

         this.segments[i] = null;
      }

      this.segments = null;
      this.camera.release();
      this.camera = null;
      this.offsetA = null;
      this.offsetB = null;
      this.offsetC = null;
      this.cameraPos = null;
      this.finishOrder = null;
      this.ranks = null;
      this.sortKeys = null;
      this.sortIndex = null;

      for (int i = 0; i < this.cars.length; i++) {
         // Each car gets its tick call before its reference is dropped.
         this.cars[i].tick();
         this.cars[i] = null;
      }

      this.cars = null;
      minimap = null;
   }
}
