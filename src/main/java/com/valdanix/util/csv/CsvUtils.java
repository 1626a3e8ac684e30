/*
 * Reads a CSV file whose first row holds column headers into objects of a given class, matching
 * columns to fields by header name, either all at once as a list or lazily through a closeable
 * iterator. Both entry points open the file with the platform default charset and build the same
 * OpenCSV parser. If that setup fails, they log the error and return null. The private close
 * helper frees the reader on every path.
 */
package com.valdanix.util.csv;

import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.bean.HeaderColumnNameMappingStrategy;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>CSV工具类</p>
 */
public class CsvUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CsvUtils.class);

    /**
     * Rows of a CSV file, read as the iterator advances. The file is closed once hasNext() answers
     * false; a caller that stops earlier closes it.
     */
    public interface CsvIterator<T> extends Iterator<T>, Closeable {
        /**
         * Redeclared without IOException so callers can close without a try/catch.
         */
        @Override
        void close();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<T> getList(File file, Class<T> clazz) {
        Reader reader = null;
        CsvToBean<T> csvToBean = null;
        try {
            reader = new FileReader(file);
            HeaderColumnNameMappingStrategy<T> strategy = new HeaderColumnNameMappingStrategy();
            strategy.setType(clazz);
            csvToBean = new CsvToBeanBuilder(reader).withMappingStrategy(strategy).build();
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            close(reader);
            return null;
        }
        try {
            // Every row is read here, and the reader is closed even if parsing throws, with the
            // exception passed on to the caller.
            return csvToBean.parse();
        } finally {
            close(reader);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> CsvIterator<T> getIterator(File file, Class<T> clazz) {
        Reader reader = null;
        CsvToBean<T> csvToBean = null;
        try {
            reader = new FileReader(file);
            HeaderColumnNameMappingStrategy<T> strategy = new HeaderColumnNameMappingStrategy();
            strategy.setType(clazz);
            csvToBean = new CsvToBeanBuilder(reader).withMappingStrategy(strategy).build();
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            close(reader);
            return null;
        }
        // Rows are pulled from the open reader on demand, so the reader must stay open until
        // iteration ends or close is called.
        Iterator<T> rows = csvToBean.iterator();
        // An effectively final copy is needed because reader is reassigned above and the anonymous
        // class captures it.
        Reader in = reader;
        return new CsvIterator<T>() {
            @Override
            public boolean hasNext() {
                boolean hasNext = rows.hasNext();
                if (!hasNext) {
                    // Repeated hasNext calls at the end close the reader again, which has no
                    // effect on an already closed Reader.
                    close();
                }
                return hasNext;
            }

            @Override
            public T next() {
                return rows.next();
            }

            @Override
            public void close() {
                CsvUtils.close(in);
            }
        };
    }

    private static void close(Reader reader) {
        try {
            // The reader is null when opening the file itself failed.
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            LOGGER.error(e.toString(), e);
        }
    }

}
