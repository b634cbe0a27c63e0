/*
 * Checks the text forms that the column serializers and the SQLBoilerplate parsing helpers read
 * and write. Each test round-trips values and also checks the inputs that must be refused with
 * IllegalArgumentException or that must read back as null.
 */
package ixririo.commons.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ixririo.commons.sql.serializers.EnumIntMapSerializer;
import ixririo.commons.sql.serializers.EnumLongMapSerializer;
import ixririo.commons.sql.serializers.EnumSerializer;
import ixririo.commons.sql.serializers.EnumSetSerializer;
import ixririo.commons.sql.serializers.ToStringSerializer;
import ixririo.plugins.forine.sql.TestSupport.Hero;
import ixririo.plugins.forine.sql.TestSupport.Perk;

class SerializersTest {

	/**
	 * The enum serializers write the fully qualified enum class name in front of their payload, so
	 * the expected strings are built from this prefix.
	 */
	private static final String PERK = Perk.class.getName();

	@Test
	void toStringWritesBooleansAsDigitsAndQuotesAllButNumbers() {
		ToStringSerializer serializer = new ToStringSerializer();
		assertEquals("1", serializer.dataToString(true));
		assertEquals("0", serializer.dataToString(false));
		assertEquals("2.5", serializer.dataToString(2.5));
		assertNull(serializer.dataToString(null));
		assertFalse(serializer.requiredQuotes(7L));
		assertTrue(serializer.requiredQuotes(true));
	}

	@Test
	void enumRoundTripsByOrdinal() {
		EnumSerializer serializer = EnumSerializer.INSTANCE;
		assertEquals(PERK + "/1", serializer.dataToString(Perk.SWIM));
		assertEquals(Perk.SWIM, serializer.stringToData(serializer.dataToString(Perk.SWIM)));
		assertNull(serializer.stringToData(serializer.dataToString(null)));
		assertNull(serializer.stringToData(PERK + "/3"));
		assertThrows(IllegalArgumentException.class, () -> serializer.dataToString("SWIM"));
		assertThrows(IllegalArgumentException.class, () -> serializer.stringToData(PERK + "/x"));
		assertThrows(IllegalArgumentException.class, () -> serializer.stringToData("no.Such/0"));
	}

	@Test
	void enumSetRoundTripsAndRefusesMixedOrForeignElements() {
		EnumSetSerializer serializer = new EnumSetSerializer();
		String text = serializer.dataToString(EnumSet.of(Perk.FLY, Perk.DIG));
		assertEquals(PERK + " FLY DIG ", text);
		assertEquals(EnumSet.of(Perk.FLY, Perk.DIG), serializer.stringToData(text));
		assertEquals(Set.of(), serializer.stringToData(serializer.dataToString(EnumSet.noneOf(Perk.class))));
		assertThrows(IllegalArgumentException.class, () -> serializer.dataToString(Set.of(Perk.FLY, Thread.State.NEW)));
		assertThrows(IllegalArgumentException.class, () -> serializer.dataToString(Set.of("FLY")));
		assertThrows(IllegalArgumentException.class, () -> serializer.dataToString(Perk.FLY));
		assertThrows(IllegalArgumentException.class, () -> serializer.stringToData(PERK + " RUN "));
	}

	@Test
	void enumMapsRoundTripTheirOwnValueTypeOnly() {
		Map<Perk, Integer> ints = new LinkedHashMap<>(Map.of(Perk.SWIM, 3));
		EnumIntMapSerializer intSerializer = new EnumIntMapSerializer();
		assertEquals(PERK + " SWIM=3 ", intSerializer.dataToString(ints));
		assertEquals(ints, intSerializer.stringToData(intSerializer.dataToString(ints)));
		assertEquals(Map.of(), intSerializer.stringToData(""));
		assertThrows(IllegalArgumentException.class, () -> intSerializer.dataToString(Map.of(Perk.SWIM, 3L)));

		Map<Perk, Long> longs = Map.of(Perk.DIG, 1L << 40);
		EnumLongMapSerializer longSerializer = new EnumLongMapSerializer();
		assertEquals(longs, longSerializer.stringToData(longSerializer.dataToString(longs)));
		assertThrows(IllegalArgumentException.class, () -> longSerializer.dataToString(Map.of(Perk.DIG, 1)));
		assertThrows(IllegalArgumentException.class, () -> longSerializer.dataToString(Map.of("DIG", 1L)));
	}

	@Test
	void boilerplateParsesMapsSetsEnumsAndTableNames() {
		assertEquals(Map.of("a", 1, "b", 2), SQLBoilerplate.parseMap("{a=1, b=2}", s -> s, Integer::parseInt));
		assertEquals(Map.of(), SQLBoilerplate.parseMap(null, s -> s, s -> s));
		assertEquals(Map.of("a", "x=y", "b", ""), SQLBoilerplate.parseMap("{a=x=y, b=}", s -> s, s -> s));
		assertEquals(Set.of(Perk.FLY, Perk.DIG), SQLBoilerplate.parseSet(EnumSet.of(Perk.FLY, Perk.DIG).toString(), Perk::valueOf));
		assertEquals(Set.of(), SQLBoilerplate.parseSet("{}", s -> s));
		assertEquals(Perk.DIG, SQLBoilerplate.safeEnum(Perk.class, "DIG"));
		assertNull(SQLBoilerplate.safeEnum(Perk.class, "RUN"));
		assertNull(SQLBoilerplate.safeEnum(Perk.class, null));
		assertEquals("test_heroes", SQLBoilerplate.getTableName(Hero.class));
		assertThrows(IllegalArgumentException.class, () -> SQLBoilerplate.getTableName(String.class));
	}

}
