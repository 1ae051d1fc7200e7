package co.ixtara.app.util;

import android.content.Context;
import android.util.Log;

import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.cursors.BookCursor;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.books.ResultUserBook;
import co.ixtara.app.settings.LoginSharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UserBooksUtil {
    private static final String TAG = "UserBooksUtil";


    public static void updateBook(Context context, Book book) {
        DatabaseManager.getInstance(context).updateBook(book);
    }

    public static List<Book> getBooksAndUpdateDb(Context context, boolean local) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);


        BookCursor books = databaseManager.getBooks();

        List<Book> dbBooks = new LinkedList<>();

        if (books != null) {
            if (books.moveToFirst()) {
                do {
                    try {
                        Book book = books.getBook();
                        dbBooks.add(book);
                    } catch (IllegalStateException e) {
                        //Book is corrupt
                        databaseManager.clearBooksTable();
                        //Reopen database
                        DatabaseManager.getNewInstance(context);
                        //Don't add the book
                    }
                } while (books.moveToNext());
            }

            books.close();
        }


        if (local) {
            //Return local books
            return dbBooks;
        }


        String accessToken = LoginSharedPreferences.getInstance(context).getUserAccessToken();
        if (accessToken == null) {
            //Not logged in
            return dbBooks;
        }


        BooksServer server = BooksServer.getInstance(context);

        ServerResponse result = server.getUserBooks();

        if (result == null) {
            //No response, return local result
            return dbBooks;
        }

        if (result.getStatus().getCode() == 505) {
            return null;
        }

        if (result.getResults().isEmpty() || !(result.getResults().get(0) instanceof ResultUserBook)) {
            //Unexpected result let's return local books
            return dbBooks;
        }

        ArrayList<Result> results = result.getResults();


        List<Book> serverBooks = new LinkedList<>();


        for (Result r : results) {
            if (!(r instanceof ResultUserBook)) {
                //Server returned wrong type
                continue;
            }
            ResultUserBook serverBook = (ResultUserBook) r;




            String cover = serverBook.coverThumbUrl;

            Book book = new Book(context, serverBook, cover);

            serverBooks.add(book);
        }


        //Now we have serverBooks and dbBooks, let's merge everything and update the database
        return mergeAndUpdateDb(context, dbBooks, serverBooks, databaseManager);
    }

    private static List<Book> mergeAndUpdateDb(Context context, List<Book> dbBooks, List<Book> serverBooks, DatabaseManager databaseManager) {

        removeMissingBooksFromDb(dbBooks, serverBooks, databaseManager, context);


        for (Book sbook :
                serverBooks) {
            //Book exists in DB then we need to update the db book instead of adding it

            if (!checkExistsAndUpdate(context, dbBooks, sbook, databaseManager)) {
                //Book is not in db
                //Add it
                dbBooks.add(sbook);

            }

        }

        //At this point the dbBooks list should be updated and missing books removed from db
        //we will add all of them to database
        databaseManager.addNewBooks(dbBooks);


        return dbBooks;

    }

    private static void removeMissingBooksFromDb(List<Book> dbBooks, List<Book> serverBooks, DatabaseManager databaseManager, Context context) {


        for (Iterator<Book> bookIterator = dbBooks.listIterator(); bookIterator.hasNext(); ) {
            Book dbBook = bookIterator.next();
            if (!bookExists(dbBook, serverBooks)) {


                Log.i(TAG, "removeMissingBooksFromDb: deleting book  " + dbBook.getTitle());

                //delete book
                databaseManager.deleteBook(dbBook.getFileId());
                //delete downloaded files
                if (dbBook.isLocal(context)) {
                    //Book is local
                    if (dbBook.getPath() != null) {
                        File dlFile = new File(dbBook.getPath());
                        if (dlFile.exists()) {
                            //Delete the file
                            dlFile.delete();
                        }
                    } else {
                        Log.e(TAG, "File path is null for dbBook: " + dbBook);
                    }
                }
                if (dbBook.getCoverPath() != null) {
                    //Delete cover
                    File cover = new File(dbBook.getCoverPath());
                    cover.delete();
                }
                //Remove book from dbBooks
                bookIterator.remove();
            }
        }


    }

    private static boolean bookExists(Book book, List<Book> serverBooks) {
        for (Book b : serverBooks) {
            if (book.getBookId() == b.getBookId()) {
                //Book exists on server
                return true;
            }
        }
        //Book is not on server
        return false;
    }

    private static boolean checkExistsAndUpdate(Context context, List<Book> dbBooks, Book serverBook, DatabaseManager databaseManager) {
        for (Book dbBook : dbBooks
                ) {
            if (serverBook.getBookId() == dbBook.getBookId()) {
                //Found the book in database we need to compare the values
                dbBook.setServerPosition(serverBook.getServerPosition());
                dbBook.setServerPositionDate(serverBook.getServerPositionDate());

                if (dbBook.isLocal(context) && dbBook.getNumberOfPages() == 0) {
                    //Local book has no page count yet, take it from the server
                    dbBook.setNumberOfPages(serverBook.getNumberOfPages());
                }
                if (!dbBook.isLocal(context)) {
                    //if Book is local then the book path for both should be the same, else update the book path
                    dbBook.setPath(serverBook.getPath());
                }

                int sPosition = serverBook.getServerPosition();
                int sDate = serverBook.getServerPositionDate();
                int bookId = serverBook.getBookId();
                int numberOfPages = dbBook.getNumberOfPages();
                double access = serverBook.getAccess();
                long createdTimeStamp = serverBook.getCreatedTimeStamp();
                double price = serverBook.getPrice();
                double discount = 0.0;
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < serverBook.getSubscriptions().length; i++) {
                    builder.append(",").append(serverBook.getSubscriptions()[i].getId()).append("|").append(serverBook.getSubscriptions()[i].getExpiry_date());
                }
                String subscription = builder.toString();


                int bookSize = serverBook.getSize();
                String size = "";
                int latestFileId = serverBook.getLatestFileId();
                int fileId = serverBook.getFileId();


                //Update database
                databaseManager.updateBookServerValues(bookId, sPosition, sDate, numberOfPages, access, createdTimeStamp, price, discount, subscription, bookSize, size, latestFileId, fileId);
                //Book has been found and updated in dbBooks return true
                return true;
            }
        }
        //If we reach this point then book is non existent, return false
        return false;
    }


}
