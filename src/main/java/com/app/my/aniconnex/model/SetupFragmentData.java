/*
 * Describes one page or tab to build: its title, the fragment name, a where clause, an optional
 * sort and two page flags. These match the parameters of Constants.getFragmentByName, which turns
 * them into a configured fragment.
 */
package com.app.my.aniconnex.model;

public class SetupFragmentData {

    /**
     * Defaults to "" rather than null, so objects made by the flag constructor still pass
     * getFragmentByName's sortBy.isEmpty() check. The other constructors can still store null.
     */
    private String sortBy ="";
    private String title;
    private String fragmentName;
    /**
     * Has no default, so the no-argument constructor leaves it null, and getFragmentByName throws
     * NullPointerException on a null where clause.
     */
    private String whereClause;
    private boolean isCollectionPage = false;
    private boolean isUserCollectionPage = false;

    public SetupFragmentData(){}

    public SetupFragmentData(String title, String fragmentName, String whereClause, String sortBy) {
        this.title = title;
        this.fragmentName = fragmentName;
        this.whereClause = whereClause;
        this.sortBy = sortBy;
    }

    /**
     * sortBy keeps its "" default here, so any sort order is unset for a collection page.
     */
    public SetupFragmentData(String title, String fragmentName, String whereClause, boolean isCollectionPage, boolean isUserCollectionPage) {
        this.title = title;
        this.fragmentName = fragmentName;
        this.whereClause = whereClause;
        this.isCollectionPage = isCollectionPage;
        this.isUserCollectionPage = isUserCollectionPage;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * setIsCollectionPage and setCollectionPage write the same field, as do the two
     * user-collection setters.
     */
    public void setIsCollectionPage(boolean collectionPage) {
        isCollectionPage = collectionPage;
    }

    public void setIsUserCollectionPage(boolean userCollectionPage) {
        isUserCollectionPage = userCollectionPage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public void setFragmentName(String fragmentName) {
        this.fragmentName = fragmentName;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public boolean isCollectionPage() {
        return isCollectionPage;
    }

    public void setCollectionPage(boolean collectionPage) {
        isCollectionPage = collectionPage;
    }

    public boolean isUserCollectionPage() {
        return isUserCollectionPage;
    }

    public void setUserCollectionPage(boolean userCollectionPage) {
        isUserCollectionPage = userCollectionPage;
    }
}
