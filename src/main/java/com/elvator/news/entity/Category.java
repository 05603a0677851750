/*
 * Node in a category tree: each category has a display name, a link and an optional list of child
 * categories of the same type. getName returns the stored name with HTML stripped and passed
 * through TextUtils2.normalize, while toString shows the raw name.
 */
package com.elvator.news.entity;

import com.elvator.common.TextUtils2;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class Category
{
    private String link;
    private String name;
    private List<Category> subCategories;
    
    public Category()
    {
    }
    
    public String getLink()
    {
        return link;
    }
    
    public String getName()
    {
        // Unlike the Article getters, there is no null check before Jsoup.clean here.
        return TextUtils2.normalize(Jsoup.clean(name, Safelist.none()));
    }
    
    public List<Category> getSubCategories()
    {
        return subCategories;
    }
    
    /**
     * False both when no list was set and when the list is empty, so callers need not test for
     * null first.
     */
    public boolean hasSubCategories()
    {
        return subCategories != null && !subCategories.isEmpty();
    }
    
    public void setLink(String link)
    {
        this.link = link;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setSubCategories(List<Category> subCategories)
    {
        this.subCategories = subCategories;
    }

    @Override
    public String toString()
    {
        return "Category{" +
                "name='" + name + '\'' +
                ", link='" + link + '\'' +
                ", subCategories=" + (subCategories != null ? subCategories.size() + " items" : "null") +
                '}';
    }

    public Category(String name, String link)
    {
        super();
        this.name = name;
        this.link = link;
    }
}
