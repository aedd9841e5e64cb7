import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An entity of the match: its place in the world, its animation and its drawing. The ball's flight
 * (gravity, bounces, rolling, posts, bar and net) is here too.
 */
public class Entity {
    public static final int GOAL_X = 135168;
    public static final int HALF_WIDTH = 68608;
    public static final int POST_Y = 8192;
    public static final int BAR_Z = 5632;
    private static final int NET_DEPTH = 6144;
    private static final int POST_RADIUS = 640;
    public static final int GRAVITY = 48;

    public static Entity[] all;
    public static int count;
    public static Entity ball;
    public static Entity marker;
    public static Entity playerMarker;
    public static Entity targetMarker;
    public static Entity preview;
    public static Entity[] drawOrder;
    public static int visibleCount;
    /**
     * 0 loose or at a player's feet, 1 a pass and 10 a lob or cross in flight to targetX/targetY,
     * 3 a shot, 7 held by a goalkeeper.
     */
    public static int ballState;
    public static int targetX;
    public static int targetY;
    public static boolean targetHidden;
    public static int shadowX;
    public static int shadowY;
    public static boolean trailEnabled;
    public static int trailLength = 4;
    public static int trailStride = 3;
    // oldest position first
    public static int[] trailPositions = new int[12];
    public static boolean drawingTrail;
    // what the ball struck in its last move: 1 a post, 2 the bar, 0 nothing
    public static int ballHit;
    // the ball went in through the goal mouth at this end (-1 or 1), 0 not
    public static int inNet;
    public static int previousX;
    public static int previousY;

    public int type;
    public int layer;
    public int initialAnimation;
    public Sprite sprite;
    public int animation;
    public int animationIndex;
    public int frame;
    public boolean flipX;
    public boolean flipY;
    public int worldX;
    public int worldY;
    public int worldZ;
    public int velocityX;
    public int velocityY;
    public int velocityZ;
    public int screenX;
    public int screenY;
    public boolean visible;
    public int paletteBank;

    /**
     * The entity table: a count, then per entity its type, layer, first animation, world x and y
     * and a flip byte. Players come in order, home 0..10 then away 0..10; a type 0 entity on
     * layer 3 is the kit preview, and the type 1 entities are the marker, the player marker and
     * the target marker.
     */
    public static void load(DataInputStream in) throws Exception {
        count = in.readUnsignedShort();
        all = new Entity[count];
        drawOrder = new Entity[count];
        int players = 0;
        int markers = 0;
        for(int i = 0; i < count; i++) {
            int type = in.readUnsignedByte();
            int layer = in.readUnsignedByte();
            Entity entity;
            if(type == 0 && layer != 3) {
                entity = new PlayerSprite(Match.teams[players / 11], players % 11);
                players++;
            } else {
                entity = new Entity();
            }
            entity.type = type;
            entity.layer = layer;
            entity.initialAnimation = in.readUnsignedByte();
            entity.worldX = in.readInt();
            entity.worldY = in.readInt();
            entity.flipX = in.readUnsignedByte() == 1;
            if(type == 0 && layer == 3) {
                preview = entity;
            } else if(type == 1) {
                if(markers == 0) {
                    marker = entity;
                } else if(markers == 1) {
                    playerMarker = entity;
                } else {
                    targetMarker = entity;
                }
                markers++;
            } else if(type == 2) {
                ball = entity;
            }
            all[i] = entity;
        }
    }

    public final void setAnimation(int newAnimation, boolean restart) {
        if(restart || newAnimation != animation) {
            animation = newAnimation;
            animationIndex = 0;
            frame = sprite.frames[newAnimation][0];
        }
    }

    public final void animate() {
        short[] steps = sprite.frames[animation];
        animationIndex = (animationIndex + 1) % steps.length;
        frame = steps[animationIndex];
    }

    // runs every frame for entities on layer 0
    public void tick() {
    }

    public final void project(int camX, int camY) {
        MatchCanvas.isoProject(worldX, worldY, worldZ);
        screenX = MatchCanvas.projectedX;
        screenY = MatchCanvas.projectedY;
        if(this == ball) {
            MatchCanvas.isoProject(worldX, worldY, 0);
            shadowX = MatchCanvas.projectedX;
            shadowY = MatchCanvas.projectedY;
        }
        int x = screenX - camX;
        int y = screenY - camY;
        visible = x > -32 && x < 160 && y > 0 && y < 150;
    }

    public final void draw(Graphics g, int camX, int camY) {
        int x = screenX - camX;
        int y = screenY - camY;
        if(this == ball && worldZ > 0 && !drawingTrail) {
            g.setClip(0, 14, 128, 100);
            g.setColor(0x0f3f0f);
            g.fillRect(shadowX - camX - 2, shadowY - camY - 1, 4, 2);
        }
        sprite.draw(g, x, y, flipX, flipY, frame, paletteBank);
        MatchCanvas.recordSprite(sprite.id, x, y, flipX, flipY, frame, paletteBank);
    }

    // the marker over player
    public final void draw(Graphics g, int camX, int camY, PlayerSprite player) {
        if(player == null) {
            return;
        }
        screenX = player.screenX;
        screenY = player.screenY;
        draw(g, camX, camY);
    }

    // the ball at rest at (x, y), nobody owning it
    public static void placeBall(int x, int y) {
        ball.worldX = x;
        ball.worldY = y;
        ball.worldZ = 0;
        ball.velocityX = 0;
        ball.velocityY = 0;
        ball.velocityZ = 0;
        previousX = x;
        previousY = y;
        PlayerSprite.ballOwner = null;
        PlayerSprite.ballLifted = false;
        ballState = 0;
        inNet = 0;
        trailEnabled = false;
        for(int i = 0; i < trailPositions.length; i += trailStride) {
            trailPositions[i] = x;
            trailPositions[i + 1] = y;
            trailPositions[i + 2] = 0;
        }
    }

    // near the goal lines: the ball past the left goal line is in front of that goal, past the right one behind it
    public static boolean ballInFrontOfGoal() {
        return ball.worldX < 0;
    }

    /**
     * The ball's move: at a player's feet or in a goalkeeper's hands it goes with him; loose it
     * flies under gravity, bounces, rolls with friction and meets the posts, the bar and the net.
     */
    public void move() {
        ballHit = 0;
        previousX = worldX;
        previousY = worldY;
        PlayerSprite owner = PlayerSprite.ballOwner;
        if(owner != null) {
            int reach = ballState == 7 ? 256 : 1024;
            worldX = owner.worldX + (PlayerSprite.dirX[owner.direction] * reach >> 8);
            worldY = owner.worldY + (PlayerSprite.dirY[owner.direction] * reach >> 8);
            worldZ = ballState == 7 ? 2560 : 0;
            velocityX = owner.velocityX;
            velocityY = owner.velocityY;
            velocityZ = 0;
        } else {
            int oldX = worldX;
            int oldY = worldY;
            int oldZ = worldZ;
            worldX += velocityX;
            worldY += velocityY;
            worldZ += velocityZ;
            if(worldZ > 0 || velocityZ > 0) {
                velocityZ -= GRAVITY;
            }
            if(worldZ <= 0) {
                worldZ = 0;
                if(velocityZ < 0) {
                    // a bounce keeps two fifths of the fall and some of the pace
                    velocityZ = -velocityZ * 2 / 5;
                    if(velocityZ < 96) {
                        velocityZ = 0;
                    }
                    velocityX = velocityX * 7 / 8;
                    velocityY = velocityY * 7 / 8;
                }
            }
            if(worldZ == 0 && velocityZ == 0) {
                velocityX -= velocityX >> 4;
                velocityY -= velocityY >> 4;
                if(Math.abs(velocityX) < 24 && Math.abs(velocityY) < 24) {
                    velocityX = 0;
                    velocityY = 0;
                }
            }
            hitGoal(oldX, oldY, oldZ, 1);
            hitGoal(oldX, oldY, oldZ, -1);
        }
        PlayerSprite.ballLifted = worldZ > 0;
        System.arraycopy(trailPositions, trailStride, trailPositions, 0, trailPositions.length - trailStride);
        trailPositions[trailPositions.length - 3] = worldX;
        trailPositions[trailPositions.length - 2] = worldY;
        trailPositions[trailPositions.length - 1] = worldZ;
    }

    // the goal at end (-1 or 1): posts and bar where the ball crosses the line, then the net
    private void hitGoal(int oldX, int oldY, int oldZ, int end) {
        if(end * oldX <= GOAL_X && end * worldX > GOAL_X) {
            int t = end * worldX - end * oldX;
            int part = GOAL_X - end * oldX;
            int y = oldY + (int) ((long) (worldY - oldY) * part / t);
            int z = oldZ + (int) ((long) (worldZ - oldZ) * part / t);
            int side = Math.abs(y) - POST_Y;
            if(Math.abs(side) < POST_RADIUS && z < BAR_Z) {
                ballHit = 1;
                worldX = end * (GOAL_X - 256);
                velocityX = -velocityX / 2;
                velocityY += (y > 0 ? 1 : -1) * (side > 0 ? 1 : -1) * 256;
            } else if(side < 0 && Math.abs(z - BAR_Z) < 384) {
                ballHit = 2;
                worldX = end * (GOAL_X - 256);
                velocityX = -velocityX / 2;
                velocityZ = z < BAR_Z ? -Math.abs(velocityZ) : Math.abs(velocityZ) + 64;
            } else if(side < 0 && z < BAR_Z) {
                inNet = end;
            }
        }
        if(inNet == end && end * worldX > GOAL_X) {
            if(end * worldX > GOAL_X + NET_DEPTH) {
                worldX = end * (GOAL_X + NET_DEPTH);
                velocityX = 0;
                velocityY /= 4;
            }
            if(Math.abs(worldY) > POST_Y - 256) {
                worldY = worldY > 0 ? POST_Y - 256 : 256 - POST_Y;
                velocityY = 0;
            }
            if(worldZ > BAR_Z - 256) {
                worldZ = BAR_Z - 256;
                velocityZ = 0;
            }
        }
    }
}
