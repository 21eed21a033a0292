import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final public class Main extends MIDlet implements Runnable { // Начало класса
	public static String fontChars = null; // Строка символов шрифта, загруженная из font.txt
	public boolean started = false; // Было ли приложение уже запущено?
	public Thread loadThread; // Загрузочный тред
	public Thread otherThread; // Второй тред (ничего не делает)
	private static byte[] charMap; // Массив-сопоставление кодов символов и индексов fontChars
	private static Object placeholder = null; // Не используется
	public static boolean failed; // Произошёл ли сбой загрузки
	private static int[] resourceSizes; // Массив с размерами ресурсов
	private static String[] resourceKeys; // Массив с ключами ресурсов
	public static int resourceCount; // Количество ресурсов
	public static ScoreTable scores; // Таблица рекордов
	public static Main instance; // Экземпляр мидлета
	private static Object pending = null; // Не используется
	public static Canvas currentScreen; // Текущий экран
	public static boolean paused; // Приостановлена ли игра
	public static int loadProgress; // Индикатор загрузки
	public static SpriteSheet font; // Шрифт
	private static Random random = new Random(); // RNG
	private static long elapsed = 0; // Не используется
	public static int spaceWidth = 8; // Поумолчанию ширина пробела
	public static int textStyle; // Стиль текста (имя в таблице рекордов)
	public Main() { // Конструктор
		Main.instance = this; // Сохраняем экземпляр
		Main.loadResources(); // Загружаем шрифт
	} // Конец конструктора
	public static final String[] wrapText(String message, int width) {
		int offset = 0;
		Vector vector = new Vector();
		String string = message.replace('|', '\n');
		while (true) {
			// Leading spaces are skipped, but if the text ends in spaces the offset reaches the
			// end here without returning and the next pass works on an empty tail.
			if (offset < string.length() && string.charAt(offset) == ' ') {
				offset++;
			} else {
				int forceBreak = 0;
				// Берём не более 25 символов
				String partialPart =
					string.substring(offset, offset + 25 < string.length () ? offset + 25 : string.length ());
				int breakPos = partialPart.indexOf ('\n');
				if (breakPos >= 0) {
					forceBreak = 1;
					partialPart = partialPart.substring(0, breakPos);
				}
				// Не режем слово на 25-м символе
				if (partialPart.length() == 25 && offset + 25 < string.length() && string.charAt(offset + 25) > ' ' && partialPart.lastIndexOf(' ') > 0) {
					partialPart = partialPart.substring(0, partialPart.lastIndexOf(' ') + 1);
				}
				// Отрезаем до пробела, пока строка не влезет по ширине
				while (drawText(null, partialPart, 0, 0) > width) {
					// Drops chars until the line ends on a space or holds no inner space, so words
					// are not split; a single word wider than the width is still cut char by char.
					do {
						// Once the line has been shortened, the newline at its end is no longer
						// reached, so it must not be skipped in the offset.
						forceBreak = 0;
						partialPart = partialPart.substring(0, partialPart.length() - 1);
					} while (partialPart.indexOf(" ") > 0 && partialPart.length() > 1 && !partialPart.endsWith(" "));
				}
				// forceBreak adds one so the consumed '\n' is not read again as the start of the
				// next line.
				offset += partialPart.length() + forceBreak;
				vector.addElement(
					partialPart.trim()
				);
				if (offset >= string.length()) {
					String[] strings = new String[vector.size()];
					for (int i = 0; i < strings.length; i++)
						strings[i] = (String) vector.elementAt(i);
					return strings;
				}
			}
		}
	}
	public static final String[] formatScores() {
		int i = 0;
		// 33 max
		String[] lines = new String[32 + 1];
		lines[i++] = "";
		lines[i++] = Main.readText (null, 1);
		lines[i++] = "-";
		for (int j = 0; j < 10; j++) {
			short position = Main.scores.positions[j];
			lines[i] = position + ".";
			lines[i++] += (" " + Main.scores.names[j]);

			lines[i++] = "" + Main.scores.points[j];
			// Многоточие, если следующее место идёт не подряд
			lines[i++] = (j != 9 && 1 + position != Main.scores.positions [1 + j] ? "..."
					  : "");
		}
		return lines;
	}
	public static final void loadResources() {
		if(Main.fontChars == null) {
			Main.fontChars = Main.readText("/font.txt", 0);
		}
		Main.charMap = new byte[256];
		char[] chars = Main.fontChars.toCharArray();
		Main.font = SpriteSheet.loadCached ("/font.bin", 0);
		for(int a = 0; a < chars.length; ++a) {
			// A char listed twice keeps its last index; an index above 127 wraps to a negative
			// byte when cast.
			Main.charMap[chars[a]] = (byte)a;
		}
		// Строчные буквы рисуются как заглавные
		System.arraycopy(Main.charMap, 65, Main.charMap, 97, 26);
	}
	public static final void exitApp() {
		Main.instance.destroyApp(true);
	}
	public static final void collectGarbage() {
		try {
			System.gc();
		} catch(Exception localException1) { ; }
	}
	public static final int getLowestScore() {
		return Main.scores.points[Main.scores.points.length - 1];
	}
	public static final int randomInt(int bound) {
		// A bound of 0 returns 0 instead of dividing by zero. Math.abs of Integer.MIN_VALUE stays
		// negative, so a rare negative result is possible.
		return bound == 0 ? 0 : Math.abs(Main.random.nextInt()) % bound;
	}
	public static final void addScore(String name, int score) {
		Main.scores.insert(name, score);
	}
	public static final void startLoading(String[] keys, int[] sizes,
					      int count) {
		Main.resourceKeys = keys;
		Main.resourceSizes = sizes;
		Main.resourceCount = count;
		Main.loadProgress = 0;
		Main.failed = false;
		Main.instance.loadThread = new Thread(Main.instance);
		Main.instance.loadThread.start();
	}
	public static final void initScores() {
		String[] startNames = new String[] {
			"H2O", "CHALLENGE", "H2O", "CHALLENGE", "H2O",
			"CHALLENGE", "H2O", "CHALLENGE", "H2O", "CHALLENGE"
		};
		int[] startScores = new int[] {
			10000, 8000, 6000, 4000, 2000, 1000, 800, 600, 400, 100
		};
		if(Main.scores == null)
			Main.scores = new ScoreTable(startNames, startScores);
		// Saved scores, if any, replace the defaults; an empty result keeps the table built above.
		byte[] data = Main.readRecord("HISCORES");
		if(data.length > 0) {
			Main.scores = new ScoreTable(data);
		}
	}
	public static final int drawText(Graphics g, // Возвращает длину строки, рисует строку заданным шрифтом
					 String s, // Строка для вывода
					 int x, // X
					 int y) { // Y
		// x of -1024 is a sentinel for centring; the width is measured with a null Graphics pass
		// first, so a string wider than the screen gets a negative x.
		if(x == -1024) { // x == -1024 означает центрирование по экрану
			x = (GameCanvas.screenWidth - drawText(null, s, 0, 0)) / 2; // Вычисляем координату для отрисовки
		}
		int startPos = x; // Запоминаем начальную позицию для возвращения длины строки
		char[] chars = s.toCharArray(); // Превращаем строку в массив символов
		for(int i = 0; i < chars.length; ++i) { // Перебираем символы
			char c = chars[i]; // Выбираем символ
			int additionalFrame = 0; // Номер кадра диакритического знака над буквой
			if(c == ' ') { // Если это пробел
				x += spaceWidth; // Сдвигаем координату
				continue;
			} // Конец условия про пробел
			// Символы '<' и '>' не выводятся
			if (!(c == '<' || c == '>')) {
				// Буквы с диакритикой рисуются как базовая буква плюс знак сверху
				if(c == 'Ü') { c = 'U'; additionalFrame = 32; }
				if (c == 'Ö')
				{ c = 'O'; additionalFrame = 32; }
				if(c == 'Ä') { c = 'A'; additionalFrame = 32; }
				if(c == 'Í') { c = 'I'; additionalFrame = 32; }
				if (c == 'Ó')
				{ c = 'O'; additionalFrame = 32; }
				if (c == 'Á')
				{ c = 'A'; additionalFrame = 32; }
				if (c == 'À')
				{ c = 'A'; additionalFrame = 32; }
				if (c == 'È')
				{ c = 'E'; additionalFrame = 32; }
				if (c == 'Ù')
				{ c = 'U'; additionalFrame = 32; }
				if (c == 'Ò')
				{ c = 'O'; additionalFrame = 32; }
				// Only the low byte of the char indexes the map, so chars above 255 fold onto a
				// Latin-1 slot, and a char missing from font.txt maps to glyph 0.
				byte charIndex = Main.charMap[c & 0xFF]; // Читаем индекс текущего символа
				if(g != null) { // Если Graphics не нул...
					Main.font.drawFrame(g, charIndex, x, y); // Рисуем букву
					if (additionalFrame > 0) {
						Main.font.drawFrame(g, additionalFrame, x, y - 7); // Рисуем знак над буквой
					}
				} // Конец условия про "g не нул"
				// Each glyph advances by its frame width plus its frameX offset, minus one pixel
				// of overlap; the returned width uses the same sum, so measuring and drawing
				// always agree.
				x += (Main.font.getFrameWidth(charIndex) + Main.font.frameX[charIndex]) - 1; // Сдвигаем координату
			}
		}
		return x - startPos; // Длина строки
	}
	public static final byte[] readResource(String resourceName, // Читаем запись из ресурса-архива
						int offset) { // Номер записи
		try {
			InputStream is = Main.instance.getClass().getResourceAsStream(resourceName); // Получаем Стрим
			int size; // Длина записи
			do {
					// Each record starts with a two-byte big-endian length; for example, bytes
					// 0x01 0x2C give a size of 300.
					size = is.read() & 0xFF; // Старший байт длины
					size <<= 8;
					size |= is.read() & 0xFF; // Младший байт длины
				if(offset > 0) { // Если это ещё не нужная запись
					is.skip(size); // Пропускаем её
				}
			} while(offset-- > 0);
			byte[] result = new byte[size]; // Типа результат
			SpriteSheet.readAll(is, result); // Читаем его
			is.close (); // Всё
			return result;
		} catch(Exception localException) {
			// A missing resource throws here on the null stream, so callers always get null rather
			// than an exception.
			return null; // При любой ошибке возвращаем нул
		}
	}
	public static final byte[] readRecord(String recordName) {
		byte[] result = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if(re.hasNextElement()) {
				result = rs.getRecord(re.nextRecordId());
			}
			rs.closeRecordStore();
		} catch(Exception localException1) { ; }
		// Callers get an empty array, never null, when the store is missing or has no records.
		if(result == null) {
			result = new byte[0];
		}
		return result;
	}
	public static final String readText(String resourceName, // Имя ресурса
					    int lineIndex) { // Номер строки; отрицательный -- весь текст
		try {
			String result = ""; // Результат -- строка с нулевой длиной
			if(resourceName == null) { // Если не указан ресурс
				resourceName = "/text.txt"; // Используем ресурс "text.txt"
			}
			InputStream is = Main.instance.getClass().getResourceAsStream(resourceName); // Читаем как Стрим
			// In line mode, chars are collected only while lineIndex is 0 and carriage returns
			// (13) are dropped; reading stops at the newline that ends the wanted line. Each byte
			// becomes one char, so multibyte text is not decoded.
			for(int currentChar = is.read(); currentChar >= 0; currentChar = is.read()) {
				char c = (char) currentChar;
				if(lineIndex < 0) {
					result += c;
				} else if(c == '\n') {
					if(--lineIndex < 0) {
						break;
					}
				} else if(lineIndex == 0 && c != '\r') {
					result += c;
				}
			}
			is.close(); // Всё
			Main.collectGarbage(); // Собираем мусор
			return result; // Возвращаем результат
		} catch(Exception localException) {
			return null;
		}
	}
	public static final void saveCounter(int counter) {
		DiverGame.maxLevel = counter;
		byte[] data = new byte[1];
		// The counter is stored as one byte offset by 65, so 0 is saved as 'A'.
		data[0] = (byte) (65 + counter);
		Main.writeRecord("CNT", data);
	}
	public static final void writeRecord(String recordName, byte[] data) {
		try {
			// The old store is deleted first so the new one holds a single record, which
			// readRecord reads back as the first one found.
			RecordStore.deleteRecordStore(recordName);
		} catch(Exception localException1) { ; }
		try {
			RecordStore r = RecordStore.openRecordStore(recordName, true);
			try {
				r.addRecord(data, 0, data.length);
			} finally {
				r.closeRecordStore();
			}
		} catch(Exception localException2) { ; }
	}
	public static final void saveScores() {
		Main.writeRecord("HISCORES", Main.scores.toBytes());
	}
	protected final void destroyApp(boolean unconditional) {
		Main.currentScreen = null;
		Display.getDisplay(this).setCurrent(Main.currentScreen);
		this.notifyDestroyed();
	}
	protected final void pauseApp() {
		Main.paused = true;
	}
	public final void run() {
		try {
			Thread ct = Thread.currentThread();
			if(ct == this.loadThread) {
				int i;
				for(i = 0; i < Main.resourceCount; ++i) {
					SpriteSheet.loadCached(Main.resourceKeys[i], Main.resourceSizes[i]);
					// Progress is computed before the final 100 is set, so it stays below 100
					// until every sheet has loaded.
					Main.loadProgress = 100 * i / Main.resourceCount;
					Thread.yield();
				}
				// The key and size arrays are dropped after loading; startLoading must be called
				// again before another load.
				Main.resourceKeys = null;
				Main.resourceSizes = null;
			}
			if(ct == this.otherThread) { ; }
		} catch(Exception localException) {
			Main.failed = true;
		}
		// Set to 100 even on failure, so waiting screens must also check failed.
		Main.loadProgress = 100;
	}
	protected final void startApp() {
		// startApp also runs after a pause; the guard keeps the canvas from being rebuilt.
		if(!this.started) {
			this.started = true;
			Main.currentScreen = new GameCanvas(1);
			Display.getDisplay(this).setCurrent(Main.currentScreen);
		}
	}
} // Конец класса
