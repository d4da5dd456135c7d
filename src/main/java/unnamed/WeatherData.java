/*
 * Holds a city, a date and a table of six-string rows, and converts them to bytes and back as a
 * storable item with the fixed id "weather_data". serialize writes the city, the date, the row
 * count and then each row's six strings in order. fromBytes reads them back in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class WeatherData extends StorableItem
{
	public String date;
	public String city;
	public String[][] rows;

	public final String getCity()
	{
		return city;
	}

	public final String[][] getRows()
	{
		return rows;
	}

	public final byte[] serialize() throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriter writer;
		(writer = new DataWriter(stream)).writeUTF(this.city);
		writer.writeUTF(this.date);
		
		// Every row must hold at least six strings. The count is written even when there are no rows.
		writer.writeInt(this.rows.length);
		// rows must not be null, and columns past index 5 are not written. For example, two rows
		// produce the count 2 followed by twelve strings.
		if (this.rows.length > 0)
		{
			for (int i = 0; i < this.rows.length; i++)
			{
				writer.writeUTF(this.rows[i][0]);
				writer.writeUTF(this.rows[i][1]);
				writer.writeUTF(this.rows[i][2]);
				writer.writeUTF(this.rows[i][3]);
				writer.writeUTF(this.rows[i][4]);
				writer.writeUTF(this.rows[i][5]);
			}
		}
		
		byte[] bytes = stream.toByteArray();
		closeOutput(stream, writer);
		return bytes;
	}

	public static WeatherData fromBytes(byte[] bytes)
	{
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		DataInputWrapper reader = new DataInputWrapper(stream);
		WeatherData data = new WeatherData();
		
		try
		{
			data.city = reader.readUTF();
			data.date = reader.readUTF();
			int count = reader.readInt();
			// Rebuilds each row with exactly six columns, whatever was stored.
			data.rows = new String[count][6];
			
			for (int i = 0; i < count; i++)
			{
				data.rows[i][0] = reader.readUTF();
				data.rows[i][1] = reader.readUTF();
				data.rows[i][2] = reader.readUTF();
				data.rows[i][3] = reader.readUTF();
				data.rows[i][4] = reader.readUTF();
				data.rows[i][5] = reader.readUTF();
			}
			
			closeInput(stream, reader);
			return data;
		}
		catch (IOException ex)
		{
			// A short or malformed byte array returns null, so callers must check the result.
			return null;
		}
	}

	public final String getId()
	{
		return "weather_data";
	}
}
