/*
 * Collects a track search: text fields for title, artist and file name, and numeric fields for
 * year and size, each paired with a ">=" or "<=" choice. The constructor fills the fields from an
 * existing query when one is given, and buildQuery reads them back into a new TrackInfo with a
 * fresh random id. Empty text becomes null, and an empty numeric field gives operation 0 with
 * value -1. buildQuery throws InvalidInputException when no criterion is set or a number does not
 * parse.
 */
package app.ui;

import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.share.TrackInfo;

/** Форма для задания нового запроса. */
public class QueryForm extends Form {
	private TextField titleField = new TextField("Title", null, 20, TextField.ANY);
	private TextField artistField = new TextField("Artist", null, 20, TextField.ANY);
	private TextField fileNameField = new TextField("FileName", null, 20, TextField.ANY);
	private TextField yearField = new TextField("Year", null, 10, TextField.NUMERIC);
	private TextField sizeField = new TextField("Size", null, 10, TextField.NUMERIC);
	private ChoiceGroup yearCondition;
	private ChoiceGroup sizeCondition;
	
	public QueryForm(TrackInfo query) {
		super("Query");
		String[] conds = { ">=", "<=" };
		yearCondition = new ChoiceGroup("Year condition",
			Choice.EXCLUSIVE, conds, null);
		sizeCondition = new ChoiceGroup("Size condition",
			Choice.EXCLUSIVE, conds, null);
		// проходим, если задан запрос
		if (query != null) {
			// заполняем поля
			titleField.setString(orEmpty(query.title));
			artistField.setString(orEmpty(query.artist));
			fileNameField.setString(orEmpty(query.file));
			
			// An operation of 0 means no year criterion, so the field is left empty instead of
			// showing the stored year.
			String s = query.yearOp == 0 ? null : String.valueOf(query.year);
			yearField.setString(orEmpty(s));
			// conditionIndex maps 2 to the first choice and anything else, including 0, to the
			// second; for example, yearOp 3 selects "<=".
			yearCondition.setSelectedIndex(conditionIndex(query.yearOp), true);
			
			s = query.sizeOp == 0 ? null : String.valueOf(query.size);
			sizeField.setString(orEmpty(s));
			sizeCondition.setSelectedIndex(conditionIndex(query.sizeOp), true);
		}
		// добавляем к форме
		append(titleField);
		append(artistField);
		append(fileNameField);
		append(yearField);
		append(yearCondition);
		append(sizeField);
		append(sizeCondition);
	}
	
	/** Создает новый запрос. */
	public final TrackInfo buildQuery() throws InvalidInputException {
		// получаем строки
		String title = nonEmpty(titleField.getString());
		String artist = nonEmpty(artistField.getString());
		String file = nonEmpty(fileNameField.getString());
		// сравнения
		String yearS = yearField.getString();
		// The choice matters only when the field has text; for example, an empty size gives
		// condition 0 whatever is selected.
		byte yearCondition = conditionOf(this.yearCondition, yearS);
		String sizeS = sizeField.getString();
		byte sizeCondition = conditionOf(this.sizeCondition, sizeS);
		// числа
		int year;
		int size;
		try {
			year = parseValue(yearCondition, yearS);
			size = parseValue(sizeCondition, sizeS);
		} catch (NumberFormatException ex) {
			throw new InvalidInputException();
		}

		// сравниваем со значением по умолчанию
		if (title == null && artist == null && file == null
			&& yearCondition == 0 && sizeCondition == 0)
			throw new InvalidInputException();
		// идентификатор
		int id = (new Random()).nextInt();
		// формируем запрос
		TrackInfo query = new TrackInfo(id, title, artist, file,
				year, yearCondition, size, sizeCondition);
		return query;
	}
	
	/** Возвращает null, если введено пустое значение. */
	private String nonEmpty(String s) {
		String result;
		// Only the empty string maps to null; null stays null, and whitespace-only text is kept.
		if (s == null || s.length() > 0)
			result = s;
		else
			result = null;
		return result;
	}
	
	/** The host's TextField.setString takes no null, which MIDP reads as empty text. */
	private String orEmpty(String s) {
		return s != null ? s : "";
	}
	
	/** Разбирает целочисленное значение поля. */
	private int parseValue(byte condition, String s)
		throws NumberFormatException
	{
		// For example, condition 2 with " 3000" gives 3000, while condition 0 gives -1 without
		// reading s.
		return condition == 0 ? -1 : Integer.parseInt(s.trim());
	}
	
	/** Выбирает операцию в зависимости от выбора на форме. */
	private byte conditionOf(ChoiceGroup condition, String value) {
		String s = nonEmpty(value);
		byte result;
		if (s == null)
			result = 0;
		else {
			// 2 - ">=", 3 - "<="
			if (condition.getSelectedIndex() == 0)
				result = 2;
			else
				result = 3;
		}
		return result;
	}
	
	/** Возвращает индекс условия в списке по его операции. */
	private int conditionIndex(int value) {
		int result;
		if (value == 2)
			result = 0;
		else
			result = 1;
		return result;
	}
}
