/*
 * Reads a compiled Java class file from a stream into public fields that follow the class-file
 * layout, and prints it as one bracketed text line. The constructor consumes the bytes strictly in
 * file order: header, constant pool, class flags and indexes, fields, methods, attributes. Pool
 * entries are built by read_cp_info from their tag, and fields, methods and attributes each read
 * their own bytes from the shared DataInputStream. The printing code resolves indexes through the
 * filled constant_pool, so it works only on a fully constructed object. main parses each file
 * named on the command line and prints the result.
 */
package com.norviza.nmeyers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Built only by its constructor; the fields hold the values as read, and the inner record classes
 * are non-static so their toString can reach this object's constant pool.
 */
public class ClassFileContents {

	int magic;
	short minor_version;
	short major_version;
	/**
	 * One more than the number of pool entries, so a count of 1 means an empty pool and only slot
	 * 0 exists.
	 */
	int constant_pool_count;
	/**
	 * Indexed exactly as the class file indexes the pool: slot 0 stays null and Long or Double
	 * entries leave the following slot null.
	 */
	cp_info[] constant_pool;
	/**
	 * These must be compile-time constants because read_cp_info uses them as switch labels.
	 */
	static final byte CONSTANT_Utf8 = 1;
	static final byte CONSTANT_Integer = 3;
	static final byte CONSTANT_Float = 4;
	static final byte CONSTANT_Long = 5;
	static final byte CONSTANT_Double = 6;
	static final byte CONSTANT_Class = 7;
	static final byte CONSTANT_String = 8;
	static final byte CONSTANT_Fieldref = 9;
	static final byte CONSTANT_Methodref = 10;
	static final byte CONSTANT_InterfaceMethodref = 11;
	static final byte CONSTANT_NameAndType = 12;
	static final byte CONSTANT_MethodHandle = 15;
	static final byte CONSTANT_MethodType = 16;
	static final byte CONSTANT_InvokeDynamic = 18;
	
	short access_flags;
	short ACC_PUBLIC;
	short ACC_FINAL;
	short ACC_SUPER;
	short ACC_INTERFACE;
	short ACC_ABSTRACT;
		
	/**
	 * this_class, super_class and each interfaces entry are pool indexes of Class entries, not
	 * names.
	 */
	int this_class;
	int super_class;
	int interfaces_count;
	int[] interfaces;
	int fields_count;
	field_info[] fields;
	int methods_count;
	method_info[] methods;
	int attributes_count;
	attribute_info[] attributes;

	/**
	 * One field record, read straight from the stream where the constructor has reached the fields
	 * section.
	 */
	public class field_info {
		short access_flags;
		short ACC_PUBLIC;
		short ACC_PRIVATE;
		short ACC_PROTECTED;
		short ACC_STATIC;
		short ACC_FINAL;
		short ACC_VOLATILE;
		short ACC_TRANSIENT;
		int name_index;
		int descriptor_index;
		int attributes_count;
		attribute_info[] attributes;
		/**
		 * Reads flags, two pool indexes and an attribute count, then that many attributes; a count
		 * of 0 gives an empty array.
		 */
		field_info (DataInputStream dIS) throws IOException {
			access_flags = dIS.readShort();
			name_index = dIS.readUnsignedShort();
			descriptor_index = dIS.readUnsignedShort();
			attributes_count = dIS.readUnsignedShort();
			attributes = new attribute_info[attributes_count];
			for ( int i = 0 ; i < attributes_count ; i++) attributes[i] = new attribute_info(dIS);
		}
		/**
		 * The name index is shown with its Utf8 text through nameIndex, while the descriptor index
		 * is printed as a bare number.
		 */
		public String toString () {
			String r = "[access_flags:" + hex(access_flags);
			r += ",name_index:";
			r += nameIndex(name_index);
			r += ",descriptor_index:" + descriptor_index;
			r += ",attributes_count:" + attributes_count;
			r += ",attributes:[";
			for (int i = 0 ; i < attributes_count ;  i++) {
				if (i > 0) r += ',';
				r += attributes[i].toString();
			}
			r += "]";
			r += "]";
			return r;
		}
	}
	
	/**
	 * Same byte layout and printing as field_info, read where the constructor reaches the methods
	 * section.
	 */
	public class method_info {
		short access_flags;
		short ACC_PUBLIC;
		short ACC_PRIVATE;
		short ACC_PROTECTED;
		short ACC_STATIC;
		short ACC_FINAL;
		short ACC_SYNCHRONIZED;
		short ACC_NATIVE;
		short ACC_ABSTRACT;
		int name_index;
		int descriptor_index;
		int attributes_count;
		attribute_info[] attributes;
		method_info (DataInputStream dIS) throws IOException {
			access_flags = dIS.readShort();
			name_index = dIS.readUnsignedShort();
			descriptor_index = dIS.readUnsignedShort();
			attributes_count = dIS.readUnsignedShort();
			attributes = new attribute_info[attributes_count];
			for ( int i = 0 ; i < attributes_count ; i++) attributes[i] = new attribute_info(dIS);
		}
		public String toString () {
			String r = "[access_flags:" + hex(access_flags);
			r += ",name_index:";
			r += nameIndex(name_index);
			r += ",descriptor_index:" + descriptor_index;
			r += ",attributes_count:" + attributes_count;
			r += ",attributes:[";
			for (int i = 0 ; i < attributes_count ;  i++) {
				if (i > 0) r += ',';
				r += attributes[i].toString();
			}
			r += "]";
			r += "]";
			return r;
		}
	}

	/**
	 * A generic attribute whose body is kept as raw bytes; callers such as Exceptions_attribute
	 * parse it later.
	 */
	public class attribute_info {
		int attribute_name_index;
		int attribute_length;
		byte[] info;
		/**
		 * The four-byte length decides how many body bytes are consumed, so a wrong length shifts
		 * every later read.
		 */
		attribute_info (DataInputStream dIS) throws IOException {
			attribute_name_index = dIS.readUnsignedShort();
			attribute_length = dIS.readInt();
			info = new byte[attribute_length];
			for ( int i = 0 ; i < attribute_length ; i++) info[i] = dIS.readByte();
		}
		/**
		 * The body is dumped as hex with no separators, for example bytes 0x00 and 0x1f print as
		 * info:0x001f.
		 */
		public String toString () {
			String r = "[attribute_name_index:" + nameIndex(attribute_name_index) +",attribute_length:" + attribute_length +",info:0x";
			for (int i = 0 ; i < attribute_length ;  i++)
			r += hex(info[i]); 
			r += ']';
			return r;
		}
	}

	/**
	 * Static, so it needs no outer instance; it reinterprets an attribute_info that was already
	 * read.
	 */
	public static class Exceptions_attribute {
		int attribute_name_index;
		int attribute_length;
		int number_of_exceptions;
		int[] exception_index_table;
		/**
		 * Reads from a private stream over a.info, not the class-file stream: a two-byte count,
		 * then that many two-byte pool indexes.
		 */
		Exceptions_attribute(attribute_info a) throws IOException {
			attribute_name_index = a.attribute_name_index;
			attribute_length = a.attribute_length;
			DataInputStream dIS = new DataInputStream(new ByteArrayInputStream(a.info));
			number_of_exceptions = dIS.readUnsignedShort();
			exception_index_table = new int[number_of_exceptions];
			for ( int i = 0 ; i < number_of_exceptions ; i++) exception_index_table[i] = dIS.readUnsignedShort();
			dIS.close();
		}
	}

	/**
	 * Base of every pool entry; tag holds the byte that read_cp_info switched on.
	 */
	public class cp_info {
		byte tag;
	}
	
	public class CONSTANT_Utf8_info extends cp_info{
		int length;
		byte[] bytes;
		/**
		 * Reads a two-byte length, then exactly that many bytes; the bytes stay undecoded until
		 * getString.
		 */
		CONSTANT_Utf8_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			length = dIS.readUnsignedShort();
			bytes = new byte[length];
			for ( int i = 0 ; i < length ; i++) {
				bytes[i] = dIS.readByte();
			}
		}
		/**
		 * Decodes the bytes as UTF-8; returns null if that charset is not available.
		 */
		public String getString() {
			String r = null;
			try {
				r = new String(bytes,"UTF8");
			} catch (UnsupportedEncodingException ex) {}
			return r;
		}
		public String toString() { return "[UTF8String:length:" + length + ",bytes:" + getString() + ']'; }
	}
	
	/**
	 * bytes holds the four-byte signed integer value, not raw bytes.
	 */
	public class CONSTANT_Integer_info extends cp_info{
		int bytes;
		CONSTANT_Integer_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			bytes = dIS.readInt();
		}
		public String toString() { return "[Integer:bytes:" + bytes + ']'; }
	}
	
	public class CONSTANT_Float_info extends cp_info{
		float value;
		CONSTANT_Float_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			value = dIS.readFloat();
		}
		public String toString() { return "[Float:value:" + value + ']'; }
	}
		
	public class CONSTANT_Long_info extends cp_info{
		long value;
		CONSTANT_Long_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			value = dIS.readLong();
		}
		public String toString() { return "[Long:value:" + value + ']'; }
	}

	public class CONSTANT_Double_info extends cp_info{
		double value;
		CONSTANT_Double_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			value = dIS.readDouble();
		}
		public String toString() { return "[Double:value:" + value + ']'; }
	}

	/**
	 * name_index refers to the Utf8 entry holding the class name, shown through nameIndex.
	 */
	public class CONSTANT_Class_info extends cp_info{
		int name_index;
		CONSTANT_Class_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			name_index = dIS.readUnsignedShort();
		}
		public String toString() { return "[Class:name_index:" + nameIndex(name_index) + ']'; }
	}
	
	/**
	 * string_index is printed as a number only, without resolving the text it refers to.
	 */
	public class CONSTANT_String_info extends cp_info{
		int string_index;
		CONSTANT_String_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			string_index = dIS.readUnsignedShort();
		}
		public String toString() { return "[String:string_index:" + string_index + ']'; }
	}
	
	public class CONSTANT_Fieldref_info extends cp_info{
		int class_index;
		int name_and_type_index;
		CONSTANT_Fieldref_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			class_index = dIS.readUnsignedShort();
			name_and_type_index = dIS.readUnsignedShort();
		}
		public String toString() { return "[Fieldref:class_index:" + class_index + ",name_and_type_index:" + name_and_type_index + ']'; }
	}
	
	public class CONSTANT_Methodref_info extends cp_info{
		int class_index;
		int name_and_type_index;
		CONSTANT_Methodref_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			class_index = dIS.readUnsignedShort();
			name_and_type_index = dIS.readUnsignedShort();
		}
		public String toString() { return "[Methodref:class_index:" + class_index + ",name_and_type_index:" + name_and_type_index + ']'; }
	}
	
	public class CONSTANT_InterfaceMethodref_info extends cp_info{
		int class_index;
		int name_and_type_index;
		CONSTANT_InterfaceMethodref_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			class_index = dIS.readUnsignedShort();
			name_and_type_index = dIS.readUnsignedShort();
		}
		public String toString() { return "[InterfaceMethodref:class_index:" + class_index + ",name_and_type_index:" + name_and_type_index + ']'; }
	}
	
	public class CONSTANT_NameAndType_info extends cp_info{
		int name_index;
		int descriptor_index;
		CONSTANT_NameAndType_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			name_index = dIS.readUnsignedShort();
			descriptor_index = dIS.readUnsignedShort();
		}
		public String toString() { return "[NameAndType:name_index:" + nameIndex(name_index) + ",descriptor_index:" +descriptor_index + ']'; }
	}
	
	/**
	 * reference_kind is a single unsigned byte, unlike the two-byte indexes in the other entry
	 * types.
	 */
	public class CONSTANT_MethodHandle_info extends cp_info{
		int reference_kind;
		int reference_index;
		CONSTANT_MethodHandle_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			reference_kind = dIS.readUnsignedByte();
			reference_index = dIS.readUnsignedShort();
		}
		public String toString() { return "[MethodHandle:reference_kind:" + reference_kind + ",reference_index:" + reference_index + ']'; }
	}
	
	public class CONSTANT_MethodType_info extends cp_info{
		int descriptor_index;
		CONSTANT_MethodType_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			descriptor_index = dIS.readUnsignedShort();
		}
		public String toString() { return "[MethodType:descriptor_index:" + descriptor_index + ']'; }
	}
	
	public class CONSTANT_InvokeDynamic_info extends cp_info{
		int bootstrap_method_attr_index;
		int name_and_type_index;
		CONSTANT_InvokeDynamic_info(byte t, DataInputStream dIS) throws IOException {
			tag = t;
			bootstrap_method_attr_index = dIS.readUnsignedShort();
			name_and_type_index = dIS.readUnsignedShort();
		}
		public String toString() { return "[InvokeDynamic:bootstrap_method_attr_index:" + bootstrap_method_attr_index + ",name_and_type_index:" + name_and_type_index + ']'; }
	}
	
	/**
	 * Reads one tag byte, then the chosen constructor reads the rest of the entry, so the stream
	 * ends up at the start of the next entry.
	 */
	cp_info read_cp_info (DataInputStream dIS) throws IOException { 
		byte tag = dIS.readByte();
		switch (tag) {
			// Any other tag stops parsing with an IOException.
			case CONSTANT_Utf8	:	return new CONSTANT_Utf8_info(tag,dIS);
			case CONSTANT_Integer	:	return new CONSTANT_Integer_info(tag,dIS);
			case CONSTANT_Float	:	return new CONSTANT_Float_info(tag,dIS);
			case CONSTANT_Long	:	return new CONSTANT_Long_info(tag,dIS);
			case CONSTANT_Double	:	return new CONSTANT_Double_info(tag,dIS);
			case CONSTANT_Class	:	return new CONSTANT_Class_info(tag,dIS);
			case CONSTANT_String	:	return new CONSTANT_String_info(tag,dIS);
			case CONSTANT_Fieldref	:	return new CONSTANT_Fieldref_info(tag,dIS);
			case CONSTANT_Methodref	:	return new CONSTANT_Methodref_info(tag,dIS);
			case CONSTANT_InterfaceMethodref	:	return new CONSTANT_InterfaceMethodref_info(tag,dIS);
			case CONSTANT_NameAndType	:	return new CONSTANT_NameAndType_info(tag,dIS);
			case CONSTANT_MethodHandle	:	return new CONSTANT_MethodHandle_info(tag,dIS);
			case CONSTANT_MethodType	:	return new CONSTANT_MethodType_info(tag,dIS);
			case CONSTANT_InvokeDynamic	:	return new CONSTANT_InvokeDynamic_info(tag,dIS);
			default :	throw new IOException("Unrecognized tag " + tag);
		}
	}

	/**
	 * The stream is read but never closed here; the caller owns it.
	 */
	public ClassFileContents ( InputStream iS) throws IOException {
		DataInputStream dIS = new DataInputStream(iS);
		// The magic number is read as a signed int and compared with the int literal, so the check
		// holds even though the value is negative.
		if ((magic = dIS.readInt()) != 0xcafebabe) throw new IOException("Not a class file");
		minor_version = dIS.readShort();
		major_version = dIS.readShort();
		// Read unsigned so counts above 32767 stay positive.
		constant_pool_count = dIS.readUnsignedShort();
		constant_pool = new cp_info[constant_pool_count];
		constant_pool[0] = null;
		for ( int i = 1 ; i < constant_pool_count ; i++) {
			constant_pool[i] = read_cp_info(dIS);
			// Long and Double constants take two pool slots, so the slot after one is set to
			// null and skipped by bumping i here. Without this every later index would be off
			// by one.
			if (constant_pool[i].getClass().equals(CONSTANT_Long_info.class)
				|| 
				constant_pool[i].getClass().equals(CONSTANT_Double_info.class))
				constant_pool[++i] = null;
		}
		// Everything after the pool is read in fixed order; each count is read just before the
		// array it sizes.
		access_flags = dIS.readShort();
		this_class = dIS.readUnsignedShort();
		super_class = dIS.readUnsignedShort();
		interfaces_count = dIS.readUnsignedShort();
		interfaces = new int[interfaces_count];
		for ( int i = 0 ; i < interfaces_count ; i++) interfaces[i] = dIS.readUnsignedShort();
		fields_count = dIS.readUnsignedShort();
		fields = new field_info[fields_count];
		for ( int i = 0 ; i < fields_count ; i++) fields[i] = new field_info(dIS);
		methods_count = dIS.readUnsignedShort();
		methods = new method_info[methods_count];
		for ( int i = 0 ; i < methods_count ; i++) methods[i] = new method_info(dIS);
		attributes_count = dIS.readUnsignedShort();
		attributes = new attribute_info[attributes_count];
		for ( int i = 0 ; i < attributes_count ; i++) attributes[i] = new attribute_info(dIS);
	}
	
	/**
	 * Builds the whole text by string concatenation; pool slot 0 and the slot after each Long or
	 * Double print as null.
	 */
	public String toString() {
		String r = "[";
		r += "magic:0x" + hex(magic);
		r += ",minor_version:0x" + hex(minor_version);
		r += ",major_version:0x" + hex(major_version);
		r += ",constant_pool_count:" + constant_pool_count;
		r += ",constant_pool:[";
		for (int i = 0 ; i < constant_pool_count ; i++) r += ((i > 0) ? "," : "") + constant_pool[i];
		r += "],access_flags:0x" + hex(access_flags);
		
		// this_class points to a Class entry, whose name_index points to the Utf8 name that is
		// printed. A super_class of 0 (java/lang/Object, module-info) prints as null.
		r += ",this_class:" + constant_pool[((CONSTANT_Class_info)(constant_pool[this_class])).name_index];
		r += ",super_class:" + (super_class == 0 ? null : constant_pool[((CONSTANT_Class_info)(constant_pool[super_class])).name_index]);
		r += ",interfaces_count:" + interfaces_count;
		r += ",interfaces:[";
		// Each interface is printed as its whole Class entry, not just its name.
		for (int i = 0 ; i < interfaces_count ; i++) r += ((i > 0) ? "," : "") + constant_pool[interfaces[i]].toString();
		r += "],fields_count:" + fields_count;
		r += ",fields:[";
		for (int i = 0 ; i < fields_count ; i++) r += ((i > 0) ? "," : "") + fields[i].toString();
		r += "],methods_count:" + methods_count;
		r += ",methods:[";
		for (int i = 0 ; i < methods_count ; i++) r += ((i > 0) ? "," : "") + methods[i].toString();
		r += "],attributes_count = " + attributes_count;
		r += ",attributes:[";
		for (int i = 0 ; i < attributes_count ; i++) r += ((i > 0) ? "," : "") + attributes[i].toString();
		r += "]]";
		return r;
	}
	
	/**
	 * Picks the high and low nibble of b as digits; for (byte)0xCA, b>>4 is -4, masked to 0xc, and
	 * b&0xf is 0xa, giving "ca".
	 */
	static public String hex (byte b) {
		final char[] digits = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		return "" + digits[b>>4&0xf] + digits[b&0xf];
	}
	
	/**
	 * Splits the short into its high and low byte, for example 0x1234 gives "12" then "34".
	 */
	static public String hex (short s) {
		return hex((byte)(s>>8&0xff)) + hex((byte)(s&0xff));
	}
	
	/**
	 * Splits the int into two shorts, so 0xcafebabe prints as "cafebabe" with no prefix.
	 */
	static public String hex (int i) {
		return hex((short)(i>>16&0xffff)) + hex((short)(i&0xffff));
	}

	/**
	 * Returns the number, with the Utf8 text added in parentheses when slot n holds a Utf8 entry,
	 * for example 5 with "main" gives 5(main); n at or past the pool length gives only the number.
	 */
	String nameIndex (int n) {
		String r = "" + n;
		if (constant_pool.length > n && constant_pool[n].getClass().equals(CONSTANT_Utf8_info.class)) 
			r += "(" + ((CONSTANT_Utf8_info)(constant_pool[n])).getString() + ")";
		return r;
	}
	
	/**
	 * Turns a type descriptor into readable text; for example "(I[Ljava/lang/String;)V" becomes
	 * "(int, java/lang/String[])void".
	 */
	public static String decompile (String descriptor) {
		String d = descriptor;
		String r = "";
		String x = "";
		int dimension = 0;
		boolean prevXIsType = false;
		

		// Each pass consumes one symbol, or a whole L...; class name, from the front of d.
		while (d.length() > 0) {
			int i = 1;
			x = d.substring(0,1);
			boolean thisXIsType = true;			
			switch (d.charAt(0)) {
				// An array marker emits nothing; it only counts dimensions, which are attached as
				// [] pairs to the next type.
				case '[' : x = "";dimension++;break;
				case 'Z' : x = "boolean";break;
				case 'B' : x = "byte";break;
				case 'C' : x = "char";break;
				case 'S' : x = "short";break;
				case 'I' : x = "int";break;
				case 'J' : x = "long";break;
				case 'F' : x = "float";break;
				case 'D' : x = "double";break;
				// Takes the text between L and the first semicolon and skips past the semicolon.
				case 'L' : {
					int semicolon = d.indexOf(';');
					x = d.substring(1,semicolon);
					i = semicolon+1;
					break;
				  	}
				case 'V' : x = "void";break;
				// Any other character, such as '(' or ')', is copied through unchanged and marked
				// as not a type.
				default  : thisXIsType = false;
			}	
			d = d.substring(i);
			if (x.length() > 0 ) {
				// A comma goes only between two consecutive types, so "(I" gives no comma after
				// the parenthesis but "IJ" gives "int, long".
				if ((prevXIsType && thisXIsType)) r += ", " ; 
				r += x;
				for ( int j = 0 ; j < dimension ; j++) r += "[]";
				dimension = 0;
				prevXIsType = thisXIsType;
			}
		} 
		return r;
	}
	
	/**
	 * Each argument is parsed on its own; a failure on one file does not stop the later ones.
	 */
	public static void main(String args[]) {
		ClassFileContents p = null;
		for (int i = 0 ; i < args.length ; i++) {
			p = null;
			try (InputStream iS = new FileInputStream(args[i])) {
				p = new ClassFileContents(iS);
			} catch (FileNotFoundException x) {
				System.err.println(args[i] + ": " + x);
			}
			 catch (IOException x) {
				System.err.println(args[i] + ": " + x);
			}	
			// After a read error p is still null, so the file name is printed followed by "null".
			System.out.println( "\n" + args[i] + "\n\n" + p);
		}
	}
	
}
