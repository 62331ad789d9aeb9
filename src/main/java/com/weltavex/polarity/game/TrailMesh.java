package com.weltavex.polarity.game;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;

/**
 * Each instance is one trail drawn as a triangle strip over three rows of vertices, 8 floats each
 * (x, y, r, g, b, a, u, v): a center row, a left border row and a right border row. Consecutive
 * rows share one vertex, so a mesh holds 3 * segments - 2 vertices.
 */
public class TrailMesh extends Mesh {
	/**
	 * offset of left border vertices
	 */
	private static int leftOffset;
	/**
	 * offset of right border vertices
	 */
	private static int rightOffset;
	/**
	 * amount of active trails
	 */
	private static byte activeCount;
	/**
	 * all instances of this class
	 */
	private static Array<TrailMesh> instances;
	/**
	 * the Shader for rendering
	 */
	private static ShaderProgram shader;
	/**
	 * set of indices for the triangle strip
	 */
	private static short[] indices;
	/**
	 * texture reference
	 */
	private static Texture texture;
	/**
	 * texture regions of regular trails
	 */
	private static TextureRegion[] trailRegions;
	/**
	 * texture region of the failed trail
	 */
	private static TextureRegion failRegion;
	/**
	 * index of the current trail region
	 */
	private static int regionIndex;
	/**
	 * how much count flip operation to the right are left
	 */
	private static byte rightTurns;
	/**
	 * how much count flip operation to the left are left
	 */
	private static byte leftTurns;
	/**
	 * flag for reverse animation on this next right side animation
	 */
	private static boolean rightFlip;
	/**
	 * flag for reverse animation on this next left side animation
	 */
	private static boolean leftFlip;
	/**
	 * amount of segments used
	 */
	private static int segments;
	/**
	 * amount of maximum vertices for all segments ((x, y, r, g, b, a, u, v) * segments)
	 */
	private static int vertexLimit;
	/**
	 * amount of vertices needed for triangle strip topology
	 */
	private static int vertexCount;
	/**
	 * current offset of trail
	 */
	private float offset;
	/**
	 * target offset after next flip
	 */
	private float targetOffset;
	
	/**
	 * vertex array to be rendered
	 */
	private float[] vertices;
	/**
	 * path of the trail
	 */
	private float[] positions;
	/**
	 * current color
	 */
	private com.badlogic.gdx.graphics.Color color;
	/**
	 * whether this mesh is rendered
	 */
	private boolean active;
	/**
	 * half of the trail width
	 */
	private float width;
	/**
	 * threshold for fade in
	 */
	private float fadeIn;
	/**
	 * threshold for fade out
	 */
	private float fadeOut;
	/**
	 * amount of time passed
	 */
	private float elapsed;
	/**
	 * animation duration in seconds
	 */
	private float duration;
	/**
	 * +1 (top), -1 (bottom), 0 (no direction)
	 */
	private byte direction;
	/**
	 * initial start alpha
	 */
	private float alphaStart;
	/**
	 * alpha change over the animation
	 */
	private float alphaDelta;
	
	/**
	 * Create a new trail mesh.
	 */
	public TrailMesh() {
		// Needs initialize() first: vertexCount and indices come from it, and the instances list
		// must exist. The attribute sizes 2 + 4 + 2 give the 8-float stride used throughout.
		super(true, vertexCount, indices.length,
				new VertexAttribute(1, 2, "a_position"),
				new VertexAttribute(2, 4, "a_color"),
				new VertexAttribute(16, 2, "a_texCoord"));
		
		vertices = new float[vertexCount * 8];
		// One (x, y) pair per segment; callers fill it through getPositions(), which returns this
		// array itself.
		positions = new float[segments * 2];
		color = new com.badlogic.gdx.graphics.Color(1f, 1f, 1f, 1f);
		active = false;
		setIndices(indices);
		instances.add(this);
		direction = 0;
	}
	
	/**
	 * Apply alpha to vertices according to maximum alpha specified.
	 */
	private void applyFade(float alpha) {
		color.a = alpha;
		
		// Starts at float 5, the alpha of vertex 0, and stops at vertexLimit, so only the center
		// row is faded; the border rows keep the alpha 0 set in spawn, which softens the edges.
		for (int i = 5; i < vertexLimit; i += 8) {
			// position runs from 0 to 1 along the trail; segments must be at least 2 or this
			// divides by zero.
			final float position = (float)(i / 8) / (segments - 1);
			
			// Linear ramp up to full alpha at fadeIn and down to 0 after fadeOut. Example: fadeIn
			// 0.2 at position 0.1 gives half alpha. A fadeIn of 0 or a fadeOut of 1 never enters
			// its branch, so neither divides by zero.
			if (position < fadeIn) {
				vertices[i] = position / fadeIn * color.a;
			} else if (position > fadeOut) {
				vertices[i] = (1f - position) / (1f - fadeOut) * color.a;
			} else {
				vertices[i] = color.a;
			}
		}
	}

	/**
	 * Extrude a segment of the trail.
	 * 
	 * @param startX starting x position of the segment
	 * @param startY starting y position of the segment
	 * @param endPosX ending x position of the segment
	 * @param endPosY ending y position of the segment
	 * @param offset index of the segment's center vertex
	 */
	private void extrudeSegment(float startX, float startY, float endPosX, float endPosY, int offset) {
		/* normalize vector of segment */
		float deltaX = startX - endPosX; float deltaY = startY - endPosY;
		// normal is the segment length divided by the wanted side offset, width * j / segments
		// with j the vertex index, so the trail widens toward its end. Example: half width 10,
		// segments 20, j 10 gives 5 on each side.
		float normal = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY) / (this.width * ((float)(offset / 8) / segments));
				
		// A zero-length segment or a zero width would leave a 0, NaN or infinite divisor; 1 keeps
		// the coordinates finite.
		if (normal == 0f || Float.isNaN(normal) || Float.isInfinite(normal)) {
			normal = 1f;
		}
		
		/* extrude vertices */
		vertices[leftOffset + offset] = (startY - endPosY) / normal + endPosX;
		vertices[leftOffset + offset + 1] = -(startX - endPosX) / normal + endPosY;
		// The right side mirrors the left: the same perpendicular with opposite sign, both
		// anchored at the segment end.
		vertices[rightOffset + offset] = -(startY - endPosY) / normal + endPosX;
		vertices[rightOffset + offset + 1] = (startX - endPosX) / normal + endPosY;
	}

	/**
	 * Setup mesh and topology.
	 */
	static void initialize() {
		/* setup mesh */
		segments = (int) (GameConstants.pixelsPerCm / 1.5f);
		// Indices are shorts; at 1000 segments the highest index is 2997.
		if (segments > 1000) segments = 1000;
		vertexLimit = segments * 8;
		// Float distance from a center vertex to the same vertex in the left row; the right row is
		// twice as far. Each row starts on the last vertex of the row before it.
		leftOffset = vertexLimit - 8; //same as (segments - 1) * 8
		rightOffset = leftOffset * 2;
		// Example: 20 segments give 20 + 38 = 58 vertices.
		vertexCount = segments + (segments - 1) * 2;
		activeCount = 0;
		
		/* shader */
		shader = new ShaderProgram(
				"attribute vec4 a_position;\n" +
				"attribute vec4 a_color;\n" +
				"attribute vec2 a_texCoord;\n" +
				"uniform mat4 u_projTrans;\n" +
				"varying vec4 v_color;\n" +
				"varying vec2 v_texCoords;\n" +
				"void main()\n" +
				"{\n" +
				"   v_color = a_color;\n" +
				"   v_texCoords = a_texCoord;\n" +
				"   gl_Position =  u_projTrans * vec4(a_position.xy, 0.0, 1.0);\n" +
				"}\n",
			
				"#ifdef GL_ES\n" +
				"#define LOWP lowp\n" +
				"precision mediump float;\n" +
				"#else\n" +
				"#define LOWP \n" +
				"#endif\n" +
				"varying LOWP vec4 v_color;\n" +
				"varying vec2 v_texCoords;\n" +
				"uniform sampler2D u_texture;\n" +
				"void main()\n" +
				"{\n" +
				"  gl_FragColor = v_color * texture2D(u_texture, v_texCoords);\n" +
				"}"
				);
		instances = new Array<TrailMesh>(false, 8);
		
		/* indices */
		indices = new short[vertexCount + segments];
		short off = 0;
		
		// The first pass zigzags forward between center vertex i and left vertex i + 1, the second
		// walks back between center i and right vertex i. Each pass writes 2 * segments - 1
		// indices, which together fill all 4 * segments - 2.
		for (short i = 0; i < segments; i++) {				
			indices[off++] = i;
	
			if (i != segments - 1) {
				indices[off++] = (short)(leftOffset / 8 + i + 1);
			} else break;
		}
		
		for (short i = (short) (segments - 1); i >= 0; i--) {
			indices[off++] = i;
			if (i != 0) {
				indices[off++] = (short)(rightOffset / 8 + i);
			} else break;
		}
		
		/* textures */
		texture = SoundManager.ingameAtlas1.getTextures().first();
		
		trailRegions = new TextureRegion[7];
		trailRegions[0] = SoundManager.ingameAtlas1.findRegion("trailOk0");
		trailRegions[1] = SoundManager.ingameAtlas1.findRegion("trailOk1");
		trailRegions[2] = SoundManager.ingameAtlas1.findRegion("trailOk2");
		trailRegions[3] = SoundManager.ingameAtlas1.findRegion("trailOk3");
		trailRegions[4] = SoundManager.ingameAtlas1.findRegion("trailOk4");
		trailRegions[5] = SoundManager.ingameAtlas1.findRegion("trailOk5");
		trailRegions[6] = SoundManager.ingameAtlas1.findRegion("trailOk6");

		failRegion = SoundManager.ingameAtlas1.findRegion("trailFail");
		// spawn later passes the previous index as the one to exclude.
		regionIndex = MathUtils.random(0, trailRegions.length - 1);

		/* flip animation */
		rightTurns = 0;
		leftTurns = 0;
		rightFlip = false;
		leftFlip = false;
	}

	/**
	 * @return Amount of segments of the polyline.
	 */
	public static int getSegments() {
		return segments;
	}
	
	/**
	 * @return Number of active trails.
	 */
	public static int getActiveCount() {
		return activeCount;
	}

	/**
	 * Render all active trails.
	 */
	public static void renderAll() {
		if (shader.isCompiled()) {
			texture.bind();
			shader.bind();
			shader.setUniformMatrix("u_projTrans", GameScreen.instance.camera.combined);
			
			for (int i = 0; i < instances.size; i++) {
				TrailMesh mesh = instances.get(i);
				
				// Mode 5 is GL_TRIANGLE_STRIP, matching the index layout built in initialize().
				if (mesh.active)
					mesh.render(shader, 5);
			}
		}
	}
	
	/**
	 * Release native resources upon application exit.
	 */
	static void disposeAll() {
		for (int i = 0; i < instances.size; i++) {
			instances.get(i).dispose();
		}
		
		shader.dispose();
	}

	/**
	 * Spawn a trail at given coordinates.
	 * 
	 * @param startX starting x position
	 * @param startY starting y position
	 * @param color new trail color like (r, g, b, a) with {@code 0 <= channelValue <= 1}
	 * @param width width in pixels (default)
	 * @param fadeIn threshold for fade in
	 * @param fadeOut threshold for fade out
	 * @param flip whether a regular trail region is used instead of the fail region
	 */
	public void spawn(float startX, float startY, float[] color, float width, float fadeIn, float fadeOut, boolean flip) {
		/* set up parameters */
		this.color.r = color[0];
		this.color.g = color[1];
		this.color.b = color[2];
		this.color.a = color[3];
		// Stored as half width, since each border row is pushed out on its own side.
		this.width = width / 2f;
		this.fadeIn = fadeIn;
		this.fadeOut = fadeOut;
		
		TextureRegion region = null;
		
		if (flip) {
			regionIndex = GameConstants.randomIntExcluding(0, trailRegions.length - 1, regionIndex);
			region = trailRegions[regionIndex];
			
			// 7.5 is the vertical middle of the play area, where GameWorld centers its side walls
			// with half height 7.5. Trails on one side share one flip choice: only the first one
			// in flight rolls it, and update() clears it when the last one finishes.
			if (startY >= 7.5f) {
				direction = 1;
				
				if (++rightTurns == 1) {
					rightFlip = MathUtils.randomBoolean();
				}
			} else {
				direction = -1;
				
				if (++leftTurns == 1) {
					leftFlip = MathUtils.randomBoolean();
				}
			}
		} else {
			// The fail region gets direction 0, so update() only fades it and never shifts it
			// sideways.
			region = failRegion;
			direction = 0;
		}

		offset = 0f;
		
		/* initialize vertices */
		final float startU = region.getU();
		final float startV = region.getV();
		final float endU = region.getU2();
		final float deltaV = region.getV2() - startV;
		
		// offset starts at 2, so offset - 2 addresses x. Border rows get alpha 0 and the region's
		// left or right u edge, the center row gets the middle u, and v runs along the trail in
		// all three rows.
		for (int offset = 2; offset < vertexLimit; offset += 8) {			
			final float position = (float)(offset / 8) / (segments - 1);
			
			vertices[leftOffset + offset + 0] = this.color.r;
			vertices[leftOffset + offset + 1] = this.color.g;
			vertices[leftOffset + offset + 2] = this.color.b;
			vertices[leftOffset + offset + 3] = 0.0f;
			vertices[leftOffset + offset + 4] = startU;
			vertices[leftOffset + offset + 5] = startV + deltaV * position;
			vertices[rightOffset + offset + 0] = this.color.r;
			vertices[rightOffset + offset + 1] = this.color.g;
			vertices[rightOffset + offset + 2] = this.color.b;
			vertices[rightOffset + offset + 3] = 0.0f;
			vertices[rightOffset + offset + 4] = endU;
			vertices[rightOffset + offset + 5] = startV + deltaV * position;

			// Every vertex starts at the spawn point, collapsing the trail until updateVertices()
			// places it. Rows share end vertices, so a later write to a shared vertex wins.
			vertices[leftOffset + offset - 2] =
					vertices[rightOffset + offset - 2] =
					vertices[offset - 2] = startX;
			vertices[leftOffset + offset - 1] =
					vertices[rightOffset + offset - 1] =
					vertices[offset - 1] = startY;
			vertices[offset + 0] = this.color.r;
			vertices[offset + 1] = this.color.g;
			vertices[offset + 2] = this.color.b;
			
			if (position < fadeIn) {
				vertices[offset + 3] = position / fadeIn * this.color.a;
			} else if (position > fadeOut) {
				vertices[offset + 3] = (1f - position) / (1f - fadeOut) * this.color.a;
			} else {
				vertices[offset + 3] = this.color.a;
			}
			
			vertices[offset + 4] = (endU + startU) / 2f;
			vertices[offset + 5] = startV + position * deltaV;
		}
		
		/* add mesh */
		setVertices(vertices);
		active = true;
		// Counts spawn calls; deactivate() won't take it below zero.
		TrailMesh.activeCount++;
	}

	/**
	 * Mark mesh as deleted.
	 */
	public void deactivate() {
		active = false;

		if (activeCount > 0)
			activeCount--;
	}
	
	/**
	 * @return Path of the trail.
	 */
	public float[] getPositions() {
		return positions;
	}

	/**
	 * Align the trail.
	 */
	public void updateVertices() {
		// offset shifts only x, moving the whole trail sideways; y comes straight from positions.
		int position = 0;
		
		for (int i = 0; i < vertexLimit; i += 8) {
			vertices[i] = positions[position++] + offset;
			vertices[i + 1] = positions[position++];
			
			// Vertex 0 has no previous point, so its border vertices are not extruded here.
			if (i > 1) {
				extrudeSegment(vertices[i - 8], vertices[i - 7],
						vertices[i], vertices[i + 1],
						i);
			}
		}
		
		this.setVertices(vertices);
	}

	/**
	 * Reset trail and animate.
	 */
	public void reset() {
		elapsed = 0f;
		duration = MathUtils.random(0.5f, 0.8f);
		offset = 0f;
		// Scales with the half width; the side's shared flip flag mirrors it so all trails on that
		// side move the same way.
		targetOffset = width * MathUtils.random(0.5f, 0.9f);
		
		switch (direction) {
		case 1:
			if (rightFlip) {
				targetOffset *= -1f;
			}
			break;
		case -1:
			if (leftFlip) {
				targetOffset *= -1f;
			}
			break;
		}
		
		// Fades to 0 at progress 1. Example: alpha 0.8 gives 0.8 + 1 * -0.8 = 0.
		alphaStart = color.a;
		alphaDelta = -color.a;
	}
	
	/**
	 * Update trail and animate.
	 * 
	 * @return {@code true} when animation is complete
	 */
	public boolean update() {
		boolean fin = false;
		float progress = 1f;
		
		/* update animation */
		elapsed += GameConstants.frameTime;
		
		// Every call after completion lands here again and decrements the side counter, so callers
		// must stop once this returns true. When a side's last trail finishes, its flip flag is
		// cleared so the next spawn rolls anew.
		if (elapsed >= duration) {
			offset = targetOffset;
			fin = true;
			
			if (direction == 1) {
				if (--rightTurns == 0) rightFlip = false;
			} else if (direction == -1) {
				if (--leftTurns == 0) leftFlip = false;
			}
		} else {
			progress = Interpolation.circleOut.apply(elapsed / duration);
			
			if (Float.isNaN(progress) || progress == Float.NaN) {
				progress = 1f;
			}
			
			offset = targetOffset * progress;
		}
		
		/* update trail */
		if (direction == 0) {
			applyFade(alphaStart + progress * alphaDelta);
			setVertices(vertices);
		} else {
			applyFade(alphaStart + progress * alphaDelta);
			updateVertices();
		}
		
		return fin;
	}
}
