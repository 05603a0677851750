package app.solnovik;

import static org.junit.Assert.assertEquals;

import com.elvator.game.poker.CardGroup;

import java.util.ArrayList;

import org.junit.Test;

public class CardRulesTest {

	private static int classify(int... values) {
		return CardRules.classifyHand(values, new ArrayList<CardGroup>());
	}

	@Test
	public void onlyBothJokersMakeARocket() {
		assertEquals(11, classify(14, 15));
		assertEquals(0, classify(3, 5));
		assertEquals(0, classify(2, 15));
	}

	@Test
	public void threePairsMustBeAdjacent() {
		assertEquals(8, classify(3, 3, 4, 4, 5, 5));
		assertEquals(0, classify(3, 3, 5, 5, 9, 9));
		assertEquals(9, classify(7, 7, 7, 7, 3, 5));
		assertEquals(0, classify(7, 7, 7, 3, 3, 5));
	}

	@Test
	public void attachedCardsMustFitTheTripleOrTheFour() {
		assertEquals(4, classify(5, 5, 5, 9));
		assertEquals(0, classify(5, 5, 9, 9));
		assertEquals(5, classify(5, 5, 5, 9, 9));
		assertEquals(0, classify(5, 5, 5, 5, 9));
		assertEquals(10, classify(7, 7, 7, 7, 3, 3, 5, 5));
		assertEquals(0, classify(7, 7, 7, 7, 5, 5, 5, 3));
	}
}
