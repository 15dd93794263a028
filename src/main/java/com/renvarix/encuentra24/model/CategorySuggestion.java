/*
 * Carries one suggested category: a slug, a display name, a percent value and an icon slug. It
 * maps that icon slug to a category drawable. Every field is final and set once in the
 * constructor.
 */
package com.renvarix.encuentra24.model;

import com.renvarix.encuentra24.R;

public class CategorySuggestion {
    private final String slug;
    private final String name;
    private final double percent;
    private final String iconSlug;

    /**
     * The icon argument is stored as iconSlug. It is later compared with root category slugs, not
     * with the "icon-..." names that Category switches on.
     */
    public CategorySuggestion(String slug, String name, double percent, String icon) {
        this.slug = slug;
        this.name = name;
        this.percent = percent;
        this.iconSlug = icon;
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    public double getPercent() {
        return percent;
    }

    private String getIconSlug() {
        return iconSlug;
    }


    /**
     * Maps a root category slug, Spanish or English, to the same small drawables that
     * Category.getImageResource uses. For example, "electronica" and "electronic" both give
     * ic_category_electronics. Only exact matches count, so subcategory slugs and unknown values
     * give 0.
     */
    public int getCategoryIcon() {
        switch (getIconSlug()) {
            case "autos":
            case "cars-auto-trucks":
                return R.drawable.ic_category_car;
            case "bienes-raices":
            case "real-estate":
                return R.drawable.ic_category_real_estate;
            case "empleos":
            case "jobs-work-employ":
                return R.drawable.ic_category_jobs;
            case "electronica":
            case "electronic":
                return R.drawable.ic_category_electronics;
            case "anuncios-clasificados-juguetes-ninos":
            case "classified-listings-toys-children":
                return R.drawable.ic_category_toys;
            case "anuncios-casificados-mercancia-mayorista":
            case "classified-listings-trade-import-export":
                return R.drawable.ic_category_trade;
            case "anuncios-casificados-yates-barcos":
            case "classified-listings-boats-jet-ski-yachts":
                return R.drawable.ic_category_boats;
            case "anuncios-casificados-mascotas-animales":
            case "classified-listings-pets-animals":
                return R.drawable.ic_category_pets;
            case "anuncios-casificados-negocios-servicios":
            case "classified-listings-services-business":
                return R.drawable.ic_category_services;
            case "anuncios-casificados-cursos-clases-seminarios":
            case "classified-listings-schools-classes-seminars":
                return R.drawable.ic_category_education;
            case "anuncios-clasificados-deportes-y-ocio":
            case "classified-listings-sports-and-leisure":
                return R.drawable.ic_category_sport;
            case "anuncios-casificados-construccion-y-mantenimiento":
            case "classified-listings-building-construction":
                return R.drawable.ic_category_construction;
            case "anuncios-casificados-muebles-hogar-y-jardin":
            case "classified-listings-home-garden-furniture":
                return R.drawable.ic_category_home;
            case "anuncios-casificados-musica-moda-arte":
            case "classified-listings-music-fashion-art":
                return R.drawable.ic_category_music;
            case "anuncios-clasificados-sin-fines-de-lucro":
            case "classified-listings-volunteers":
                return R.drawable.ic_category_nonprofit;
            default:
                return 0;
        }
    }
}
