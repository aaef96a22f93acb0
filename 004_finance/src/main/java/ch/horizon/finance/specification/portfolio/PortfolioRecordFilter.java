package ch.horizon.finance.specification.portfolio;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A universal text filter for the records lists: dates and amounts only.
 *
 * <p>A date matches that day, a year narrows the date to the whole year, a
 * number matches the amount exactly; anything else yields an empty
 * disjunction and therefore no records.
 */
record PortfolioRecordFilter(LocalDate from, LocalDate to, BigDecimal

amount) {

	/**
	 * Tried in order and the first format that parses wins, e.g. "2024-03-05" or "5.3.2024".
	 */
	private static final List<DateTimeFormatter> DATE_FORMATS = List.

of(DateTimeFormatter.

ISO_LOCAL_DATE,
			// strict: invalid dates such as 31.2.2024 are rejected instead of adjusted
			DateTimeFormatter.

ofPattern("d.M.uuuu", Locale.ROOT).

withResolverStyle(ResolverStyle.STRICT));

	static
	Predicate predicate(CriteriaBuilder cb, Expression < LocalDate > date, Expression < BigDecimal > amount, String text){
		PortfolioRecordFilter parsed = parse(text);
		List < Predicate > alternatives = new ArrayList<>();
		if (parsed.

	from() !=null)
		alternatives.add(cb.between(date,parsed.from(),parsed.to()));
		if (parsed.

	amount() !=null)
		alternatives.add(cb.equal(amount, parsed.amount()));
		// Both alternatives can apply at once: "2024" selects that whole year or the amount 2024.
		// With neither set, or() has no terms and matches nothing.
		return cb.

	or(alternatives.toArray(Predicate[]::new));
}

	static PortfolioRecordFilter parse(String value){
		// A null input is treated as empty text, which parses to nothing.
		String text = value == null ? "" : value.trim();
		if (text.

	length() > 64)
		// too long to be a date or an amount
		return new PortfolioRecordFilter(null, null, null);
		LocalDate from = null;
		LocalDate to = null;
		for (DateTimeFormatter formatter : DATE_FORMATS) {
			try {
				from = LocalDate.parse(text, formatter);
				to = from;
				break;
			} catch (DateTimeException ignored) {
				// next format
			}
		}
		// A four-digit text replaces any single-day result with the whole year; "0000" leaves the
		// date unset.
		if(text.

	matches("[0-9]{4}")){
	try{
		int year = Integer.parseInt(text);
		if (year > 0) { // only positive years
			from = LocalDate.of(year, 1, 1);
			to = LocalDate.of(year, 12, 31);
		}
	}catch(
	DateTimeException ignored){
		// not a usable year
	}
}
// Apostrophes are dropped as thousands separators and a comma becomes the decimal point:
// "1'234,50" becomes 1234.50, while "1,234.50" becomes "1.234.50" and is not an amount.
String number = text.replace("\u2019", "").replace("'", "").replace(",", ".");
// The pattern has no sign, so negative amounts are never matched.
BigDecimal amount = number.matches("[0-9]+(?:\\.[0-9]+)?")
        ? new BigDecimal(number) : null;
return new PortfolioRecordFilter(from, to, amount);
	}

}
