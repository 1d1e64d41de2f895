/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;

/**
 * Reads M3G files: World, Group, Mesh and Appearance objects are read, objects of other types are
 * skipped by their length. Sections must be uncompressed.
 */
public class Loader {
	private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB,
			0x0D, 0x0A, 0x1A, 0x0A };

	private byte[] data;
	private int position;
	// Object index i of the file is entry i; 0 is null, 1 the header, skipped objects are null.
	private final Vector objects = new Vector();
	private final Vector referenced = new Vector();

	private Loader() {
		objects.addElement(null);
	}

	/** Returns the objects of the resource that no other object in it references, in file order. */
	public static Object3D[] load(String name) throws IOException {
		// The resource is in the MIDlet's jar, so it is opened through the MIDlet's class.
		InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		if (in == null)
			throw new IOException("no resource " + name);
		DataInputStream stream = new DataInputStream(in);
		byte[] identifier = new byte[12];
		stream.readFully(identifier);
		for (int i = 0; i < 12; i++)
			if (identifier[i] != IDENTIFIER[i])
				throw new IOException("not an M3G file: " + name);
		Loader loader = new Loader();
		byte[] head = new byte[9];
		for (int first; (first = stream.read()) != -1;) {
			head[0] = (byte) first;
			stream.readFully(head, 1, 8);
			loader.data = head;
			loader.position = 1;
			int totalLength = loader.readInt();
			int length = loader.readInt();
			// Compressed sections are refused here, while the real Loader inflates zlib sections.
			if (first != 0 || totalLength != length + 13)
				throw new IOException("unsupported or malformed section in " + name);
			loader.data = new byte[length];
			loader.position = 0;
			stream.readFully(loader.data);
			// The section checksum is read but not checked, whereas the real Loader rejects a
			// section whose Adler-32 checksum does not match.
			stream.readFully(head, 0, 4);
			while (loader.position < length)
				loader.readObject();
		}
		Vector roots = new Vector();
		for (int i = 1; i < loader.objects.size(); i++)
			if (loader.objects.elementAt(i) != null && !loader.referenced.contains(loader.objects.elementAt(i)))
				roots.addElement(loader.objects.elementAt(i));
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}

	private void readObject() throws IOException {
		int type = readByte();
		int length = readInt();
		int end = position + length;
		if (end > data.length)
			throw new IOException("object runs past its section");
		Object3D object = null;
		if (type == 3) {
			Appearance appearance = new Appearance();
			readObject3D(appearance);
			readByte();
			Object3D mode = readReference();
			if (mode instanceof CompositingMode)
				appearance.setCompositingMode((CompositingMode) mode);
			// Fog, polygon mode, material and textures are read and dropped, while the real
			// Appearance keeps them.
			readReference();
			readReference();
			readReference();
			for (int count = readInt(); count > 0; count--)
				readReference();
			object = appearance;
		} else if (type == 9 || type == 22) {
			Group group = type == 9 ? new Group() : new World();
			readNode(group);
			for (int count = readInt(); count > 0; count--)
				group.addChild((Node) readReference());
			if (type == 22) {
				Object3D camera = readReference();
				if (camera != null)
					((World) group).setActiveCamera((Camera) camera);
				((World) group).setBackground((Background) readReference());
			}
			object = group;
		} else if (type == 14) {
			Mesh mesh = new Mesh();
			readNode(mesh);
			readReference();
			mesh.appearances = new Appearance[readInt()];
			for (int i = 0; i < mesh.appearances.length; i++) {
				readReference();
				mesh.appearances[i] = (Appearance) readReference();
			}
			object = mesh;
		}
		if (position > end)
			throw new IOException("object longer than its length");
		position = end;
		objects.addElement(object);
	}

	private void readObject3D(Object3D object) throws IOException {
		object.userID = readInt();
		for (int count = readInt(); count > 0; count--)
			readReference();
		for (int count = readInt(); count > 0; count--) {
			readInt();
			position += readInt();
		}
	}

	private void readNode(Node node) throws IOException {
		readObject3D(node);
		if (readByte() != 0) {
			node.setTranslation(readFloat(), readFloat(), readFloat());
			node.setScale(readFloat(), readFloat(), readFloat());
			node.setOrientation(readFloat(), readFloat(), readFloat(), readFloat());
		}
		if (readByte() != 0) {
			float[] matrix = new float[16];
			for (int i = 0; i < 16; i++)
				matrix[i] = readFloat();
			Transform transform = new Transform();
			transform.set(matrix);
			node.setTransform(transform);
		}
		node.setRenderingEnable(readByte() != 0);
		readByte();
		readByte();
		readInt();
		if (readByte() != 0) {
			readByte();
			readByte();
			readReference();
			readReference();
		}
	}

	/** Reads an object index; it must name an earlier object of the file, or be 0 for null. */
	private Object3D readReference() throws IOException {
		int index = readInt();
		if (index < 0 || index >= objects.size())
			throw new IOException("bad object index " + index);
		Object3D object = (Object3D) objects.elementAt(index);
		if (object != null)
			referenced.addElement(object);
		return object;
	}

	private int readByte() throws IOException {
		if (position >= data.length)
			throw new IOException("unexpected end of data");
		return data[position++] & 0xFF;
	}

	private int readInt() throws IOException {
		return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
	}

	private float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}
}
