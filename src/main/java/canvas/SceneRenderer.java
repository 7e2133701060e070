/*
 * Draws a 5×3×5 puzzle grid with M3G over a tiled 2D backdrop, together with a floor grid, light
 * beams and a cursor frame. Setup runs load(1) to load(5) in order, then loadBackground,
 * buildFloor and buildFrame, with setBeam called once per beam. render reads the public game
 * field, which must be set first, and the static LevelScreen.grid. Each frame draws the backdrop,
 * clears depth, then draws cells, floor, beams and the frame. One Transform serves first as the
 * camera transform and then as each node's placement.
 */
package canvas;

import framework.GameCanvas;
import framework.LightUpGame;
import game.LevelScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class SceneRenderer
{
    private Graphics3D graphics3D;
    private Camera camera;

    private Group sceneRoot;

    private Background background;
    private Image backdrop;

    /**
     * Reused for the camera and then for every cell and the frame within one render call, so its
     * contents are only meaningful right after it is set.
     */
    private Transform cameraTransform;
    private Light mainLight;
    private Light pulseLight;

    private Group emitterModel;
    /**
     * Indexed by part type, which is the low byte of a grid cell; loadModels fills only some of
     * the 32 slots.
     */
    private Group[] partGroups;
    private Mesh emitterMesh;

    private Appearance[] appearances;
    private Material[] materials;

    /**
     * Both arrays hold 32 slots, so setBeam's beamIndex and game.beamCount must stay within 0..32.
     */
    private Group[] beamGroups;
    private Group[] beamMeshGroups;

    private Group frameGroupBack;
    private Group frameGroup;

    /**
     * Indexes the six beam vertices, three near ends and three far ends. It wraps back to 0 and 1
     * so the strip closes into a three-sided tube.
     */
    private static final int[] stripIndices = {0, 1, 2, 3, 4, 5, 0, 1};
    /**
     * One index array shared by every beam mesh that setBeam creates.
     */
    TriangleStripArray stripArray;
    public GameCanvas owner;
    public LevelScreen game;

    public SceneRenderer(GameCanvas owner)
    {
        // Initialize rendering resources
        stripArray = new TriangleStripArray(stripIndices, new int[]{stripIndices.length});
        this.owner = owner;
    }

    /**
     * Setup runs in stages 1 to 5. Materials must exist before beams, the frame or the floor are
     * built, and models must exist before render. Other values do nothing.
     */
    public final void load(int state)
    {
        if (state == 1)
        {
            graphics3D = Graphics3D.getInstance();
            beamGroups = new Group[32];
            beamMeshGroups = new Group[32];
            cameraTransform = new Transform();
            return;
        }
        if (state == 2)
        {
            createMaterials();
            return;
        }
        if (state == 3)
        {
            createLights();
            return;
        }
        if (state == 4)
        {
            createCamera();
            return;
        }
        if (state == 5)
        {
            loadModels();
            return;
        }
    }

    private void drawTiledBackdrop(Graphics graphics)
    {
        int width = backdrop.getWidth();
        int height = backdrop.getHeight();

        // The offset is in 1/32 units. The start is folded into (-width, 0] so that tiles cover
        // the left edge. For example, width 64 and spinAngle >> 5 = -10 gives 54, then -10.
        int startX = game.spinAngle >> 5;
        if (startX < 0)
        {
            startX += width;
        }
        startX = startX % width;
        if (startX > 0)
        {
            startX -= width;
        }

        // Same folding for the vertical offset. For example, height 64 and viewPitch >> 5 = -100
        // gives -36, and % keeps that as -36, which already lies in (-64, 0].
        int startY = game.viewPitch >> 5;
        if (startY < 0)
        {
            startY += height;
        }
        startY = startY % height;
        if (startY > 0)
        {
            startY -= height;
        }

        int currentY = startY;
        graphics.setClip(0, 0, LightUpGame.screenWidth, LightUpGame.screenHeight);
        // Fills column by column; currentY is reset after each column so every column starts at
        // the same folded Y.
        while (startX < LightUpGame.screenWidth)
        {
            while (currentY < LightUpGame.screenHeight)
            {
                graphics.drawImage(backdrop, startX, currentY, 0);
                currentY += height;
            }
            currentY = startY;
            startX += width;
        }
    }

    public final void render(Graphics graphics)
    {
        try
        {
            drawTiledBackdrop(graphics);

            // Clear the background
            graphics3D.bindTarget(graphics, true, Graphics3D.DITHER | Graphics3D.TRUE_COLOR);
            graphics3D.clear(background);
            graphics3D.resetLights();
            graphics3D.addLight(mainLight, null);

            // Update camera transform
            cameraTransform.setIdentity();
            cameraTransform.postRotate(game.yaw / 32.0f, 0.0f, 1.0f, 0.0f);
            cameraTransform.postRotate(game.pitch / 32.0f, 1.0f, 0.0f, 0.0f);
            cameraTransform.postTranslate(0.0f, 2.0f, game.zoom / 32.0f);
            graphics3D.setCamera(camera, cameraTransform);

            // Render the grid cells
            for (int x = 4; x >= 0; x--)
            {
                for (int y = 2; y >= 0; y--)
                {
                    for (int z = 4; z >= 0; z--)
                    {
                        // A cell packs the type in bits 0–7, the z rotation index in bits 8–11,
                        // the y rotation index in bits 12–15 and the color index in bits 16–23.
                        // Bits 24 and up form the state flag. The color index selects one of 8
                        // appearances, so it must be 0..7.
                        int cellData = LevelScreen.grid[x][y][z];
                        int partType = cellData & 0xFF;
                        int colorIndex = (cellData >> 16) & 0xFF;
                        int stateFlag = cellData >> 24;

                        if (partType <= 0) continue;
                        float rotY = LightUpGame.rotationAngles[(cellData >> 12) & 15];
                        float rotZ = LightUpGame.rotationAngles[(cellData >> 8) & 15];
                        cameraTransform.setIdentity();
                        // Cells sit 3 units apart and are centered on column 2; for example, x = 0
                        // gives -6, and layer y = 1 is centered at 4.5.
                        cameraTransform.postTranslate((x - 2) * 3.0f, y * 3.0f + 1.5f, (z - 2) * 3.0f);
                        cameraTransform.postRotate(rotY, 0.0f, 1.0f, 0.0f);
                        cameraTransform.postRotate(rotZ, 0.0f, 0.0f, 1.0f);

                        if (partType == 1)
                        {
                            // One emitter model is shared by every emitter cell, so its submesh
                            // appearance is swapped per cell and stays set until the next emitter.
                            emitterMesh.setAppearance(0, appearances[colorIndex]);
                            graphics3D.render(emitterModel, cameraTransform);
                        }

                        if (partType == 2)
                        {
                            // Receptors are lit brighter (2.0 against 0.9) when the state flag is
                            // nonzero, tinted by the palette color at the cell's color index.
                            if (stateFlag != 0)
                            {
                                pulseLight.setIntensity(2.0f);
                            }
                            else
                            {
                                pulseLight.setIntensity(0.9f);
                            }
                            pulseLight.setColor(LightUpGame.palette[colorIndex]);
                            // The receptor is drawn under the pulse light alone, and the main
                            // light is restored so that later nodes are lit normally again.
                            graphics3D.resetLights();
                            graphics3D.addLight(pulseLight, null);
                            graphics3D.render(partGroups[partType], cameraTransform);
                            graphics3D.resetLights();
                            graphics3D.addLight(mainLight, null);
                        }
                        else
                        {
                            // Type 1 also reaches this branch, so an emitter draws both its head
                            // and partGroups[1]. A type with an empty slot raises an exception
                            // that ends the rest of the frame.
                            graphics3D.render(partGroups[partType], cameraTransform);
                        }
                    }
                }
            }

            // Render the floor grid
            graphics3D.render(sceneRoot, null);

            // Render the beams
            for (int index = 0; index < game.beamCount; index++)
            {
                // Only the first beamCount slots are drawn. Those slots must have been filled by
                // setBeam.
                graphics3D.render(beamGroups[index], null);
            }

            // Render frame if applicable
            if (game.trayOpen || game.state != 8 || (game.heldPiece != 0 && game.placed))
            {
                return;
            }

            cameraTransform.setIdentity();
            // The frame mesh is already centered on cell column 0 and row 0, so cursor coordinates
            // are added in 3-unit steps; for example, cursorX 2 lands on x = 0.
            cameraTransform.postTranslate(game.cursorX * 3.0f, game.cursorY * 3.0f, game.cursorZ * 3.0f);
            graphics3D.render(frameGroup, cameraTransform);
        }
        catch (Exception exception)
        {
            // Rendering errors are ignored; the target is still released below
        }
        finally
        {
            // Pairs with bindTarget so the Graphics is released even after an exception.
            graphics3D.releaseTarget();
        }
    }

    private void loadModels()
    {
        partGroups = new Group[32];
        // The emitter and receptor come from their own files, and the other parts come from user
        // IDs inside /game.m3g.
        emitterModel = loadWorld("emitter_head");
        partGroups[2] = loadWorld("receptor");
        partGroups[1] = loadPart(125);
        partGroups[16] = loadPart(111);
        partGroups[17] = loadPart(113);
        partGroups[3] = loadPart(117);
        partGroups[4] = loadPart(109);
        partGroups[24] = loadPart(115);
        partGroups[19] = loadPart(119);
        partGroups[20] = loadPart(121);
        partGroups[21] = loadPart(127);
        partGroups[23] = loadPart(123);
        // Relies on the wrapper built by loadWorld: outer group, then the loaded part, whose first
        // child must be a Mesh.
        emitterMesh = (Mesh) ((Group) emitterModel.getChild(0)).getChild(0);
    }

    /**
     * Loads the whole /game.m3g again on each call and takes the node with the given user ID. On
     * any exception it returns an empty group, which then renders nothing.
     */
    private static Group loadPart(int partIndex)
    {
        World world = null;
        Group group = new Group();
        try
        {
            Object3D[] loadedObjects = Loader.load("/game.m3g");
            for (int index = 0; index < loadedObjects.length; index++)
            {
                if (loadedObjects[index] instanceof World)
                {
                    world = (World) loadedObjects[index];
                    break;
                }
            }
            Group part = (Group) world.find(partIndex);
            // A scene node can have only one parent, so the part is detached from its world before
            // it is added to the wrapper group.
            world.removeChild(part);
            // The position from the file is cleared so the part is centered where render
            // translates it, then shrunk to 0.3 scale.
            part.setTranslation(0.0f, 0.0f, 0.0f);
            part.scale(0.3f, 0.3f, 0.3f);
            group.addChild(part);
            return group;
        }
        catch (Exception exception)
        {
            return group;
        }
    }

    private static Group loadWorld(String worldName)
    {
        World world = null;
        Group group = new Group();
        try
        {
            Object3D[] loadedObjects = Loader.load("/" + worldName + ".m3g");
            for (int index = 0; index < loadedObjects.length; index++)
            {
                if (loadedObjects[index] instanceof World)
                {
                    world = (World) loadedObjects[index];
                    break;
                }
            }
            // Scans user IDs upward from 4 for the first node that is a Group but not the World
            // itself.
            int partId = 4;
            while (!(world.find(partId) instanceof Group) || world.find(partId) instanceof World)
            {
                partId++;
            }
            Group part = (Group) world.find(partId);
            world.removeChild(part);
            part.setTranslation(0.0f, 0.0f, 0.0f);
            part.scale(0.3f, 0.3f, 0.3f);
            group.addChild(part);
            return group;
        }
        catch (Exception exception)
        {
            return group;
        }
    }

    private void createCamera()
    {
        camera = new Camera();
        // A 45° vertical field of view, with the aspect ratio taken from the canvas size.
        camera.setPerspective(45.0f, (float) owner.getWidth() / owner.getHeight(), 0.1f, 100.0f);
    }

    private void createMaterials()
    {
        materials = new Material[8];
        appearances = new Appearance[8];
        PolygonMode polygonMode = new PolygonMode();

        for (int index = 0; index <= 7; index++)
        {
            materials[index] = new Material();
            appearances[index] = new Appearance();
        }

        polygonMode.setCulling(PolygonMode.CULL_NONE);
        // Appearance 0 carries only the polygon mode and no material. It is shared by beams, the
        // frame and the floor, which take their color from the vertex buffer instead.
        appearances[0].setPolygonMode(polygonMode);

        // Indices 1 to 7 map cell color indices to red, green, yellow, blue, magenta, cyan and
        // white. Only the ambient color is set, to match the ambient-only lights.
        materials[1].setColor(Material.AMBIENT, 16711680);
        materials[2].setColor(Material.AMBIENT, 65280);
        materials[4].setColor(Material.AMBIENT, 255);
        materials[6].setColor(Material.AMBIENT, 65535);
        materials[5].setColor(Material.AMBIENT, 16711935);
        materials[3].setColor(Material.AMBIENT, 16776960);
        materials[7].setColor(Material.AMBIENT, 16777215);

        // Material 0 is created but never attached, which leaves appearance 0 with only the
        // polygon mode.
        for (int index = 1; index <= 7; index++)
        {
            appearances[index].setMaterial(materials[index]);
        }
    }

    /**
     * Both lights are ambient, so parts are shaded flat by color and intensity alone; the pulse
     * light's intensity and color are set per receptor in render.
     */
    private void createLights()
    {
        mainLight = new Light();
        mainLight.setIntensity(1.5f);
        mainLight.setMode(Light.AMBIENT);

        pulseLight = new Light();
        pulseLight.setMode(Light.AMBIENT);
    }

    public final void loadBackground(int backgroundIndex)
    {
        background = null;
        background = new Background();
        backdrop = null;
        // The image name is the prefix plus the index, for example BAK3.
        backdrop = LightUpGame.loadImage("BAK" + backgroundIndex, 0);
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
    }

    public final void setBeam(int beamIndex, int posX, int posY, int posZ, int rotationY, int rotationZ, int length, int colorIndex)
    {
        beamGroups[beamIndex] = null;
        beamMeshGroups[beamIndex] = null;
        beamGroups[beamIndex] = new Group();
        beamMeshGroups[beamIndex] = new Group();

        // Beam positions are in tenths of a cell. For example, posX 20 gives -6 + 6 = 0, and posZ
        // 0 gives -9 + 3 = -6 because z carries an extra offset of 10.
        float translateX = -6.0f + posX * 3.0f / 10.0f;
        float translateY = 1.5f + posY * 3.0f / 10.0f;
        float translateZ = -9.0f + (posZ + 10) * 3.0f / 10.0f;

        // Scales length so that 60 gives 19 segments; length 30 gives 9.5, which truncates to 9.
        int segments = (int) (19.0f * (length / 10.0f / 6.0f));

        // Each rotation that is not a multiple of 90° adds 1, and the square root of segments² ×
        // multiplier stretches diagonal beams. For example, 19 with one diagonal takes the root of
        // 722.
        int multiplier = 1;
        if (rotationY % 90 != 0)
        {
            multiplier++;
        }
        if (rotationZ % 90 != 0)
        {
            multiplier++;
        }

        int root = LightUpGame.sqrtApprox(segments * segments * multiplier);
        // The far end lies at -root along x and is stored in a byte, so root must not exceed 128.
        byte tip = (byte) -root;

        byte[] vertices = {tip, 1, 0, 0,
            1, 0, tip, -1, -1, 0, -1, -1, tip, -1, 1, 0, -1, 1};

        VertexBuffer vertexBuffer = new VertexBuffer();
        VertexArray vertexArray = new VertexArray(vertices.length / 3, 3, 1);
        vertexArray.set(0, vertices.length / 3, vertices);
        vertexBuffer.setPositions(vertexArray, 1.0f, null);
        // Beams use appearance 0, which has no material, so their color comes from the vertex
        // default color copied from the chosen material.
        vertexBuffer.setDefaultColor(materials[colorIndex].getColor(Material.AMBIENT));

        Mesh mesh = new Mesh(vertexBuffer, stripArray, appearances[0]);
        // M3G keeps scale, orientation and translation as separate components, so the translation
        // stays in world units and is not affected by the rotations.
        mesh.scale(0.9f, 0.2f, 0.2f);
        mesh.postRotate(rotationY, 0.0f, 1.0f, 0.0f);
        mesh.postRotate(rotationZ, 0.0f, 0.0f, 1.0f);
        mesh.translate(translateX, translateY, translateZ);

        beamMeshGroups[beamIndex].addChild(mesh);
        beamGroups[beamIndex].addChild(beamMeshGroups[beamIndex]);
    }

    public final void buildFrame(int color)
    {
        Group group;
        Mesh mesh;

        // A 12×12 square at y = -6. Scaled by 0.28 and lifted 1.75, it sits at y = 0.07, just
        // above the floor, and spans 3.36 units around cell column 0 and row 0.
        byte[] vertices = {-6, -6, -6, -6, -6, 6, 6, -6, 6, 6, -6, -6};
        int[] indices = {0, 1, 2, 3, 0};

        VertexBuffer vertexBuffer = new VertexBuffer();
        TriangleStripArray stripArray = new TriangleStripArray(indices, new int[]{indices.length});
        VertexArray vertexArray = new VertexArray(vertices.length / 3, 3, 1);
        vertexArray.set(0, vertices.length / 3, vertices);
        vertexBuffer.setPositions(vertexArray, 1.0f, null);
        vertexBuffer.setDefaultColor(color);

        frameGroup = null;
        frameGroup = new Group();
        group = new Group();

        float translateX = 6.0f;
        float translateZ = 6.0f;

        mesh = new Mesh(vertexBuffer, stripArray, appearances[0]);
        mesh.scale(0.28f, 0.28f, 0.28f);
        mesh.translate(0.0f - translateX, 1.75f, 0.0f - translateZ);
        group.addChild(mesh);
        frameGroup.addChild(group);

        // The eight corners of a cube; the 14-index strip wraps its faces with the same scale and
        // offset as the square.
        byte[] vertices2 = {-6, -6, 6, 6, -6, 6, -6, 6, 6, 6, 6, 6, -6, -6, -6, 6, -6, -6, -6, 6, -6, 6, 6, -6};
        int[] indices2 = {0, 1, 2, 3, 7, 1, 5, 4, 7, 6, 2, 4, 0, 1};

        VertexBuffer vertexBuffer2 = new VertexBuffer();
        TriangleStripArray stripArray2 = new TriangleStripArray(indices2, new int[]{indices2.length});
        VertexArray vertexArray2 = new VertexArray(vertices2.length / 3, 3, 1);
        vertexArray2.set(0, vertices2.length / 3, vertices2);
        vertexBuffer2.setPositions(vertexArray2, 1.0f, null);
        vertexBuffer2.setDefaultColor(color);

        frameGroupBack = null;
        frameGroupBack = new Group();

        float translateX2 = 6.0f;
        float translateZ2 = 6.0f;

        mesh = new Mesh(vertexBuffer2, stripArray2, appearances[0]);
        mesh.scale(0.28f, 0.28f, 0.28f);
        mesh.translate(0.0f - translateX2, 1.75f, 0.0f - translateZ2);
        frameGroupBack.addChild(mesh);
    }

    public final void buildFloor(int color)
    {
        Mesh mesh;
        Group xGroup;

        // A thin strip 4 wide and 154 long, which becomes 0.4 by 15.4 after the 0.1 scale. All
        // twelve meshes share this buffer.
        byte[] vertices = {-2, 0, -77, -2, 0, 77, 2, 0, 77, 2, 0, -77};
        int[] indices = {0, 1, 2, 3, 0};

        VertexBuffer vertexBuffer = new VertexBuffer();
        TriangleStripArray stripArray = new TriangleStripArray(indices, new int[]{indices.length});
        VertexArray vertexArray = new VertexArray(vertices.length / 3, 3, 1);
        vertexArray.set(0, vertices.length / 3, vertices);
        vertexBuffer.setPositions(vertexArray, 1.0f, null);
        vertexBuffer.setDefaultColor(color);

        xGroup = new Group();
        sceneRoot = null;
        sceneRoot = new Group();

        float halfWidth = 7.5f;
        float halfDepth = 7.5f;

        for (int index = 0; index <= 5; index++)
        {
            mesh = new Mesh(vertexBuffer, stripArray, appearances[0]);
            mesh.scale(0.1f, 0.1f, 0.1f);
            // Lines at x = -7.5, -4.5 … 7.5 bound five 3-unit cells centered on 0, matching the
            // cell spacing in render.
            mesh.setTranslation(3.0f * index - halfWidth, 0.0f, 0.0f);
            xGroup.addChild(mesh);
        }

        for (int index = 0; index <= 5; index++)
        {
            mesh = new Mesh(vertexBuffer, stripArray, appearances[0]);
            mesh.scale(0.1f, 0.1f, 0.1f);
            // Turning 90° about y makes these copies run along x; they are placed at the same six
            // offsets along z.
            mesh.preRotate(90.0f, 0.0f, 1.0f, 0.0f);
            mesh.setTranslation(0.0f, 0.0f, 3.0f * index - halfDepth);
            xGroup.addChild(mesh);
        }
        sceneRoot.addChild(xGroup);
    }
}
