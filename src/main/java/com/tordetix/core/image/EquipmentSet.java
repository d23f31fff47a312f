/*
 * Loads an equipment file in a single pass. The arrays stay empty until a load succeeds and are
 * replaced only after every unit has been read, so a failed read leaves the previous arrays in
 * place. Index i of bodyNames, hookIds and hookUnits describes the same unit.
 */
package com.tordetix.core.image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An .ep file: equipment units, each for one body file and one hook of it. Layout (big-endian):
 * byte unitCount; per unit: UTF bodyName, short hookId, then its EquipmentAnimateMap.
 */
public class EquipmentSet
{
	public String fileName;
	public String[] bodyNames;
	public int[] hookIds;
	public EquipmentAnimateMap[] hookUnits;

	public EquipmentSet()
	{
		bodyNames = new String[0];
		hookIds = new int[0];
		hookUnits = new EquipmentAnimateMap[0];
	}

	public void load(String name, byte[] data) throws IOException
	{
		fileName = name;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int n = in.readUnsignedByte();
		String[] names = new String[n];
		int[] hooks = new int[n];
		EquipmentAnimateMap[] units = new EquipmentAnimateMap[n];
		for (int i = 0; i < n; i++)
		{
			names[i] = in.readUTF();
			hooks[i] = in.readShort();
			units[i] = new EquipmentAnimateMap(in);
		}
		bodyNames = names;
		hookIds = hooks;
		hookUnits = units;
	}
}
